-- Stand-in for the EMS event table (EMS database), as read by the two EMS queries in eventQuery.xml.
-- evttime is the wall-clock time in the configured timezone.
CREATE TABLE IF NOT EXISTS ems_event (
    myid      BIGINT PRIMARY KEY,
    evttime   TIMESTAMP NOT NULL,
    infraid   BIGINT NOT NULL,
    infraname VARCHAR(200) NOT NULL DEFAULT '',
    itname    VARCHAR(200) NOT NULL DEFAULT '',
    myhost    VARCHAR(200) NOT NULL DEFAULT '',
    myname    VARCHAR(200) NOT NULL DEFAULT '',
    mymsg     VARCHAR(4000) NOT NULL DEFAULT '',
    alert     INTEGER NOT NULL,
    status    INTEGER NOT NULL DEFAULT 0
);
