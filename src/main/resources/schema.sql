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

-- domain-model import records and their log rows
CREATE TABLE t_devp_dmimport (
    fid         BIGINT PRIMARY KEY,
    fbillstatus VARCHAR(10),
    fbillno     VARCHAR(50),
    fcreatorid  BIGINT,
    fcreatedate TIMESTAMP,
    ffilename   VARCHAR(200),
    fdesc       VARCHAR(500)
);

CREATE TABLE t_devp_dmimportentry (
    fentryid       BIGINT PRIMARY KEY,
    fid            BIGINT NOT NULL,
    fseq           INT,
    ftype          VARCHAR(100),
    fnumber        VARCHAR(100),
    fname          VARCHAR(200),
    fentryfilename VARCHAR(200),
    fstatus        VARCHAR(20)
);

-- the domain-model entities that can be imported
CREATE TABLE t_devp_operation (
    fid     BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname   VARCHAR(200),
    fisv    VARCHAR(100)
);
CREATE TABLE t_devp_properpty (LIKE t_devp_operation INCLUDING ALL);
CREATE TABLE t_devp_elementcategory (LIKE t_devp_operation INCLUDING ALL);
CREATE TABLE t_devp_opservice (LIKE t_devp_operation INCLUDING ALL);
CREATE TABLE t_devp_rule (LIKE t_devp_operation INCLUDING ALL);
CREATE TABLE t_devp_validation (LIKE t_devp_operation INCLUDING ALL);
CREATE TABLE t_devp_element (LIKE t_devp_operation INCLUDING ALL, fissys BOOLEAN DEFAULT FALSE);

-- extension jars
CREATE TABLE t_meta_ext_jar (
    fnumber VARCHAR(100) PRIMARY KEY,
    fhash   VARCHAR(64),
    fdata   BYTEA,
    fdesc   VARCHAR(500),
    fappid  VARCHAR(100),
    fisv    VARCHAR(100)
);
