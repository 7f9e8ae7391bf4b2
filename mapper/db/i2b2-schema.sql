-- The i2b2 tables the mapper and the pivot tools read and write, for PostgreSQL.
-- Loaded by start-db.sh; every statement can run again on a loaded database.

CREATE SCHEMA IF NOT EXISTS i2b2demodata;
CREATE SCHEMA IF NOT EXISTS i2b2metadata;

CREATE TABLE IF NOT EXISTS i2b2demodata.observation_fact (
    encounter_num       integer NOT NULL,
    patient_num         integer NOT NULL,
    concept_cd          varchar(50) NOT NULL,
    provider_id         varchar(50) NOT NULL,
    start_date          date NOT NULL,
    modifier_cd         varchar(100) NOT NULL,
    instance_num        integer,
    valtype_cd          varchar(50),
    tval_char           varchar(255),
    nval_num            numeric(18,5),
    valueflag_cd        varchar(50),
    quantity_num        numeric(18,5),
    units_cd            varchar(50),
    end_date            date,
    location_cd         varchar(50),
    observation_blob    text,
    confidence_num      numeric(18,5),
    update_date         date,
    download_date       date,
    import_date         date,
    sourcesystem_cd     varchar(50),
    upload_id           integer,
    observation_fact_id serial,
    source_fact_id      integer,
    map_id              integer
);

CREATE TABLE IF NOT EXISTS i2b2demodata.concept_dimension (
    concept_path    varchar(700) NOT NULL,
    concept_cd      varchar(50),
    name_char       varchar(2000),
    concept_blob    text,
    update_date     date,
    download_date   date,
    import_date     date,
    sourcesystem_cd varchar(50),
    upload_id       integer
);

CREATE TABLE IF NOT EXISTS i2b2demodata.patient_dimension (
    patient_num       integer NOT NULL,
    vital_status_cd   varchar(50),
    birth_date        date,
    death_date        date,
    sex_cd            varchar(50),
    age_in_years_num  integer,
    language_cd       varchar(50),
    race_cd           varchar(50),
    marital_status_cd varchar(50),
    religion_cd       varchar(50),
    zip_cd            varchar(10),
    statecityzip_path varchar(700),
    update_date       date,
    download_date     date,
    import_date       date,
    sourcesystem_cd   varchar(50),
    upload_id         integer
);

CREATE TABLE IF NOT EXISTS i2b2demodata.visit_dimension (
    encounter_num    integer NOT NULL,
    patient_num      integer NOT NULL,
    active_status_cd varchar(50),
    start_date       date,
    end_date         date,
    inout_cd         varchar(50),
    location_cd      varchar(50),
    location_path    varchar(900),
    update_date      date,
    download_date    date,
    import_date      date,
    sourcesystem_cd  varchar(50),
    upload_id        integer
);

CREATE TABLE IF NOT EXISTS i2b2demodata.patient_mapping (
    patient_ide        varchar(200) NOT NULL,
    patient_ide_source varchar(50) NOT NULL,
    patient_num        integer NOT NULL,
    update_date        date,
    download_date      date,
    import_date        date,
    sourcesystem_cd    varchar(50)
);

CREATE TABLE IF NOT EXISTS i2b2demodata.encounter_mapping (
    encounter_ide        varchar(200) NOT NULL,
    encounter_ide_source varchar(50) NOT NULL,
    encounter_num        integer NOT NULL,
    patient_ide          varchar(200),
    patient_ide_source   varchar(50),
    update_date          date,
    download_date        date,
    import_date          date,
    sourcesystem_cd      varchar(50)
);

-- One row per registered map; MAP_XML holds the whole map file.
CREATE TABLE IF NOT EXISTS i2b2demodata.map_dimension (
    map_id                integer NOT NULL PRIMARY KEY,
    map_name              varchar(255),
    map_path              varchar(700),
    import_date           date,
    upload_user           varchar(50),
    last_run_date         date,
    map_type_cd           varchar(10),
    author                varchar(255),
    creator               varchar(255),
    curator               varchar(255),
    contributor           varchar(255),
    create_date           date,
    id                    varchar(255),
    license               varchar(255),
    license_type          varchar(255),
    is_license_restricted varchar(50),
    release_date          date,
    release_uri           varchar(700),
    release_version       varchar(50),
    restriction_type      varchar(255),
    rights_holder         varchar(255),
    purpose               varchar(2000),
    org_name              varchar(255),
    org_type              varchar(255),
    source_software_env   varchar(255),
    etl_script_url        varchar(700),
    release_repo_name     varchar(255),
    target_concept_path   varchar(700),
    map_xml               text,
    status                char(1)
);

CREATE TABLE IF NOT EXISTS i2b2demodata.map_src_concept_set (
    map_src_concept_id  integer NOT NULL PRIMARY KEY,
    map_id              integer NOT NULL,
    source_concept_path varchar(700),
    source_concept_cd   varchar(50)
);

CREATE TABLE IF NOT EXISTS i2b2metadata.i2b2 (
    c_hlevel           integer NOT NULL,
    c_fullname         varchar(700) NOT NULL,
    c_name             varchar(2000) NOT NULL,
    c_synonym_cd       char(1) NOT NULL,
    c_visualattributes varchar(3) NOT NULL,
    c_totalnum         integer,
    c_basecode         varchar(50),
    c_metadataxml      text,
    c_facttablecolumn  varchar(50) NOT NULL,
    c_tablename        varchar(50) NOT NULL,
    c_columnname       varchar(50) NOT NULL,
    c_columndatatype   varchar(50) NOT NULL,
    c_operator         varchar(10) NOT NULL,
    c_dimcode          varchar(700) NOT NULL,
    c_comment          text,
    c_tooltip          varchar(900),
    update_date        date,
    download_date      date,
    import_date        date,
    sourcesystem_cd    varchar(50)
);

CREATE TABLE IF NOT EXISTS i2b2metadata.table_access (
    c_table_cd         varchar(50) NOT NULL,
    c_table_name       varchar(50) NOT NULL,
    c_protected_access char(1),
    c_hlevel           integer NOT NULL,
    c_fullname         varchar(700) NOT NULL,
    c_name             varchar(2000) NOT NULL,
    c_synonym_cd       char(1) NOT NULL,
    c_visualattributes varchar(3) NOT NULL,
    c_totalnum         integer,
    c_basecode         varchar(50),
    c_metadataxml      text,
    c_facttablecolumn  varchar(50) NOT NULL,
    c_dimtablename     varchar(50) NOT NULL,
    c_columnname       varchar(50) NOT NULL,
    c_columndatatype   varchar(50) NOT NULL,
    c_operator         varchar(10) NOT NULL,
    c_dimcode          varchar(700) NOT NULL,
    c_comment          text,
    c_tooltip          varchar(900),
    c_entry_date       date,
    c_change_date      date,
    c_status_cd        char(1)
);

-- The pivot tools: obs_fact_data fills OBS_FACT_TEMP with the observation rows of the encounters on one
-- page of 100 of a view (encounter_num, concept_cd, tval_char); rowid gives each row's number.
-- TRUNCATE, not DELETE, so that a plain select reads the rows back in row_id order.
CREATE TABLE IF NOT EXISTS i2b2demodata.obs_fact_temp (
    row_id        integer NOT NULL,
    encounter_num integer,
    concept_cd    varchar(50),
    tval_char     varchar(255)
);

CREATE OR REPLACE FUNCTION i2b2demodata.obs_fact_data(view_name varchar, page_num integer) RETURNS void AS $$
BEGIN
    TRUNCATE i2b2demodata.obs_fact_temp;
    EXECUTE format('INSERT INTO i2b2demodata.obs_fact_temp (row_id, encounter_num, concept_cd, tval_char)'
        || ' SELECT row_number() OVER (ORDER BY v.encounter_num, v.concept_cd, v.tval_char), v.encounter_num, v.concept_cd, v.tval_char'
        || ' FROM %1$s v WHERE v.encounter_num IN (SELECT DISTINCT encounter_num FROM %1$s'
        || ' ORDER BY encounter_num LIMIT 100 OFFSET $1)', view_name)
        USING (page_num - 1) * 100;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.rowid(t i2b2demodata.obs_fact_temp) RETURNS integer AS $$
    SELECT t.row_id;
$$ LANGUAGE sql STABLE;
