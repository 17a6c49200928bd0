-- Tables of the module's jobs (PostgreSQL)

CREATE SEQUENCE t_bos_id_seq START 100000;

-- public (system-wide) parameters
CREATE TABLE t_bas_publicparameter (
    fkey   VARCHAR(100) PRIMARY KEY,
    fvalue VARCHAR(2000)
);

-- forms and their apps
CREATE TABLE t_meta_formdesign (
    fnumber   VARCHAR(100) PRIMARY KEY,
    fbizappid VARCHAR(100)
);

-- product versions and their captions
CREATE TABLE t_bas_industry_version (
    fid            BIGINT PRIMARY KEY,
    fproductnumber VARCHAR(100),
    fproductname   VARCHAR(200),
    fproducttype   VARCHAR(50),
    fversion       VARCHAR(50),
    fisv           VARCHAR(100),
    fupgradetime   TIMESTAMP
);

CREATE TABLE t_bas_versioncaption (
    fid          BIGINT,
    fproductname VARCHAR(200),
    fcaption     VARCHAR(500)
);

-- bos_opbizruleset: one record per entity and service, its rows the operations
CREATE TABLE t_meta_opbizruleset (
    fid           BIGINT PRIMARY KEY,
    fobjecttypeid VARCHAR(100),
    fenabled      VARCHAR(10),
    fopbizrule    VARCHAR(100)
);

CREATE TABLE t_meta_opbizrulesetentry (
    fentryid      BIGINT PRIMARY KEY,
    fid           BIGINT NOT NULL,
    fseq          INT,
    foperationkey VARCHAR(30)
);
