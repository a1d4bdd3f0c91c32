-- Run on every new connection, so every statement must be repeatable.
CREATE TABLE IF NOT EXISTS sample (
    sampleId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description TEXT,
    created DATETIME,
    checksum VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS primer (
    primerId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    pattern TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS internal_sequence (
    sampleId INT NOT NULL,
    internalId INT NOT NULL,
    seq TEXT NOT NULL,
    seqId VARCHAR(255),
    count INT NOT NULL,
    PRIMARY KEY (sampleId, internalId)
);

CREATE TABLE IF NOT EXISTS sequence (
    sampleId INT NOT NULL,
    internalId INT NOT NULL,
    seqId VARCHAR(255) NOT NULL,
    INDEX (sampleId, internalId)
);

CREATE TABLE IF NOT EXISTS sample_run (
    sampleRunId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sampleId INT NOT NULL,
    date DATETIME,
    filter BLOB,
    alignmentScore BLOB,
    clusteringMethod BLOB,
    clusteringParameters BLOB,
    blastLookupParameters BLOB,
    INDEX (sampleId)
);

CREATE TABLE IF NOT EXISTS cluster (
    sampleId INT NOT NULL,
    sampleRunId INT NOT NULL,
    clusterId INT NOT NULL,
    maxHitScore SMALLINT NOT NULL,
    maxHitTaxon TEXT,
    maxHitProps TEXT,
    bestFitScore SMALLINT NOT NULL,
    bestFitProps TEXT,
    bestFitTaxon TEXT,
    PRIMARY KEY (sampleRunId, clusterId),
    INDEX (sampleId)
);

CREATE TABLE IF NOT EXISTS internal_sequence_to_cluster (
    sampleId INT NOT NULL,
    sampleRunId INT NOT NULL,
    internalId INT NOT NULL,
    clusterId INT NOT NULL,
    INDEX (sampleRunId, clusterId),
    INDEX (sampleId)
);
