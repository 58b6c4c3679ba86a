-- Data of the IRIS stand-in (stubs/iris/IrisStandIn.java), H2 SQL. Each section, begun by a line
-- "-- namespace NAME", is run in that namespace's own database. %SYS holds the server's namespaces,
-- databases, users (with their passwords), roles, locks and SQL gateway connections; a namespace
-- holds its tables, its classes ("%Dictionary") and, in schema "%SYS", its routines, globals and
-- documents (lines separated by newlines).
-- namespace %SYS
CREATE SCHEMA "%SYS";
CREATE TABLE "%SYS".Namespaces(Nsp VARCHAR, Status INT, Remote INT);
INSERT INTO "%SYS".Namespaces VALUES ('%SYS', 1, 0), ('USER', 1, 0), ('ARCHIVE', 0, 0), ('SHOP', 0, 1);
CREATE TABLE "%SYS".Databases(DatabaseName VARCHAR, Directory VARCHAR, MaxSize INT, "Size" INT, Available INT);
INSERT INTO "%SYS".Databases VALUES ('IRISSYS', '/usr/irissys/mgr/', 0, 160, 40), ('USER', '/usr/irissys/mgr/user/', 0, 50, 45);
CREATE TABLE "%SYS".Users(Name VARCHAR, Password VARCHAR, FullName VARCHAR, Comment VARCHAR, Enabled VARCHAR, ExpirationDate VARCHAR,
	Roles VARCHAR, GrantedRoles VARCHAR, Namespace VARCHAR, CreateUsername VARCHAR);
INSERT INTO "%SYS".Users VALUES ('_SYSTEM', 'SYS', 'SQL System Manager', '', 'Yes', '', '%All', '', '', '_SYSTEM'),
	('Admin', 'SYS', 'Administrator', '', 'Yes', '', '%All', '', 'USER', '_SYSTEM'),
	('Anna', 'secret', 'Anna Berg', 'reports', 'No', '2027-01-31', '%Developer', '', 'USER', 'Admin');
CREATE TABLE "%SYS".Roles(Name VARCHAR, Description VARCHAR, Resources VARCHAR);
INSERT INTO "%SYS".Roles VALUES ('%All', 'The super-user role', ''), ('%Developer', 'A developer', '%Development:U');
CREATE TABLE "%SYS".Locks(DelKey VARCHAR, Owner INT, "Mode" VARCHAR, FullReference VARCHAR, Counts INT);
INSERT INTO "%SYS".Locks VALUES ('USER|^Sample.PersonD(1)', 1, 'Exclusive', '^Sample.PersonD(1)', 1);
CREATE SCHEMA "%Library";
CREATE TABLE "%Library".sys_SQLConnection(Connection_Name VARCHAR, DSN VARCHAR, Usr VARCHAR, isJDBC INT);
INSERT INTO "%Library".sys_SQLConnection VALUES ('Billing', 'jdbc:postgresql://localhost/billing', 'billing', 1);
CREATE SCHEMA "%Dictionary";
CREATE TABLE "%Dictionary".ClassDefinition(ID VARCHAR, Hidden INT, Super VARCHAR, Description VARCHAR);
INSERT INTO "%Dictionary".ClassDefinition VALUES ('%Library.Persistent', 0, '', 'Persistent objects'), ('%ZStandIn.Info', 0, '', 'Server info');
CREATE TABLE "%SYS".Documents(Name VARCHAR, Content VARCHAR);
INSERT INTO "%SYS".Documents VALUES ('%ZStandIn.Info.cls', 'Class %ZStandIn.Info
{
}');
-- namespace USER
CREATE SCHEMA Sample;
CREATE TABLE Sample.Person(ID INT PRIMARY KEY, Name VARCHAR(50) NOT NULL, City VARCHAR(30), Born DATE, CONSTRAINT PersonName UNIQUE(Name));
CREATE INDEX CityIdx ON Sample.Person(City);
INSERT INTO Sample.Person VALUES (1, 'Ada', 'London', '1815-12-10'), (2, 'Grace', 'New York', '1906-12-09'), (3, 'Alan', 'London', '1912-06-23');
CREATE VIEW Sample.Londoners AS SELECT Name FROM Sample.Person WHERE City = 'London';
CREATE SCHEMA "%Dictionary";
CREATE TABLE "%Dictionary".ClassDefinition(ID VARCHAR, Hidden INT, Super VARCHAR, Description VARCHAR);
INSERT INTO "%Dictionary".ClassDefinition VALUES ('Sample.Person', 0, '%Persistent', 'A person'), ('Sample.Log', 0, '%Persistent', 'A log'),
	('Sample.Cache', 1, '%Persistent', 'Hidden helper'), ('%ZStandIn.Info', 0, '', 'Server info');
CREATE TABLE "%Dictionary".CompiledStorage(parent VARCHAR, Description VARCHAR, ExtentSize INT, Name VARCHAR, SqlIdExpression VARCHAR,
	SqlRowIdName VARCHAR, State VARCHAR, StreamLocation VARCHAR, IdLocation VARCHAR, IndexLocation VARCHAR, DataLocation VARCHAR,
	VersionLocation VARCHAR, TYPE VARCHAR);
INSERT INTO "%Dictionary".CompiledStorage VALUES
	('Sample.Person', '', 3, 'Default', '', 'ID', '', '^Sample.PersonS', '^Sample.PersonD', '^Sample.PersonI', '^Sample.PersonD', '', '%Storage.Persistent'),
	('Sample.Log', '', 0, 'Default', '', 'ID', '', '^Sample.LogS', '^Sample.LogD', NULL, '^Sample.LogD', '', '%Storage.Persistent');
CREATE SCHEMA "%SYS";
CREATE TABLE "%SYS".Routines(Name VARCHAR, Type INT, "Size" INT, "Date" DATE, Description VARCHAR);
INSERT INTO "%SYS".Routines VALUES ('Sample.Tools.mac', 0, 812, '2026-11-02', 'Helpers'), ('Sample.Person.cls', 4, 230, '2026-10-01', 'A person');
CREATE TABLE "%SYS".Globals(Name VARCHAR, Subscript VARCHAR, "Value" VARCHAR);
INSERT INTO "%SYS".Globals VALUES ('Sample.PersonD', '', '3'), ('Sample.PersonD', '(1)', 'Ada,London'), ('Sample.PersonD', '(2)', 'Grace,New York'),
	('Sample.PersonD', '(3)', 'Alan,London'), ('Sample.PersonI', '("CityIdx","London",1)', ''), ('%ZStandIn', '', 'started');
CREATE TABLE "%SYS".Documents(Name VARCHAR, Content VARCHAR);
INSERT INTO "%SYS".Documents VALUES ('Sample.Person.cls', 'Class Sample.Person Extends %Persistent
{
Property Name As %String;
}'), ('Sample.Tools.mac', 'Sample.Tools
 write "hello",!
 quit');
