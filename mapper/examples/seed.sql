-- Sample source facts for the example maps: two glucose facts and the target concept.
INSERT INTO i2b2demodata.concept_dimension (concept_path, concept_cd, name_char) VALUES
  ('\Labs\Glucose\', 'LAB:GLU', 'Glucose'), ('\Harmonized\Glucose\', 'HARM:GLU', 'Glucose (harmonized)');
INSERT INTO i2b2demodata.observation_fact (encounter_num, patient_num, concept_cd, provider_id, start_date,
    modifier_cd, tval_char, nval_num, sourcesystem_cd) VALUES
  (101, 1, 'LAB:GLU', 'DR1', '2026-12-01', '@', 'high', 180, 'LAB'),
  (102, 2, 'LAB:GLU', 'DR1', '2026-12-02', '@', 'normal', 95, 'LAB');
