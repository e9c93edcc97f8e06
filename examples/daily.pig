-- Lays out three days of Avro under target/example/daily/yyyy/MM/dd, then loads two of them.
rmf target/example
events = LOAD 'examples/events.tsv' AS (day:chararray, name:chararray, clicks:int);
SPLIT events INTO jan1 IF day == '20260101', jan2 IF day == '20260102', jan3 IF day == '20260103';
STORE jan1 INTO 'target/example/daily/2026/01/01' USING com.linkedin.pig.recursive.RecursiveAvroStorage();
STORE jan2 INTO 'target/example/daily/2026/01/02' USING com.linkedin.pig.recursive.RecursiveAvroStorage();
STORE jan3 INTO 'target/example/daily/2026/01/03' USING com.linkedin.pig.recursive.RecursiveAvroStorage();
-- runs the STOREs above before the LOAD below looks for its directories
fs -ls target/example/daily/2026/01

recent = LOAD 'target/example' USING com.linkedin.pig.recursive.RecursiveLiAvroStorage('date.range', 'start.date=20260101;end.date=20260102');
DUMP recent;
