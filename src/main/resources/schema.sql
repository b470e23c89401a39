-- The tables the library reads. TARGETTBL and DEVSERVTBL name the two device tables.
create table Targets (ID varchar(64) primary key, AE varchar(64), HOSTNAME varchar(255), PORT int, PROTOCOL varchar(16), TYPE varchar(1));
create table DeviceServices (DEVICE varchar(64), SERVICE varchar(4));
create table Groups (ID varchar(64) primary key, GRGI varchar(64));
-- field id -> database column
create table Fields (ID varchar(64) primary key, DBNAME varchar(64));
insert into Fields values ('GRGI', 'GRGI');
