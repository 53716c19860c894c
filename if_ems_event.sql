-- IF table in the ITSM database: the EMS events already copied, one row each.
CREATE TABLE IF NOT EXISTS if_ems_event (
    z_myid      BIGINT PRIMARY KEY,
    z_evttime   TIMESTAMP,
    z_infraid   BIGINT NOT NULL,
    z_infraname VARCHAR(200),
    z_itname    VARCHAR(200),
    z_myhost    VARCHAR(200),
    z_myname    VARCHAR(200),
    z_mymsg     VARCHAR(4000),
    z_alert     INTEGER NOT NULL,
    z_status    INTEGER NOT NULL
);
