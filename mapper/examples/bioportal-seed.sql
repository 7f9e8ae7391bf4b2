-- Sample source facts for examples/bioportal-map.xml: local lab codes in TVAL_CHAR (K1 has no mapping).
INSERT INTO i2b2demodata.concept_dimension (concept_path, concept_cd, name_char) VALUES ('\Local\Labs\', 'LOCAL:LAB', 'Local labs');
INSERT INTO i2b2demodata.observation_fact (encounter_num, patient_num, concept_cd, provider_id, start_date, modifier_cd,
    tval_char, sourcesystem_cd) VALUES
  (601, 61, 'LOCAL:LAB', 'DR2', '2026-12-03', '@', 'GLU1', 'LAB'),
  (602, 62, 'LOCAL:LAB', 'DR2', '2026-12-03', '@', 'NA1', 'LAB'),
  (603, 63, 'LOCAL:LAB', 'DR2', '2026-12-03', '@', 'K1', 'LAB');
