CREATE TABLE example_note ( id INTEGER PRIMARY KEY, text VARCHAR(100) )
######STATEMENT_END######
INSERT INTO example_note VALUES ( 1, 'first' )
######STATEMENT_END######
INSERT INTO example_note VALUES ( 2, 'second' )
######STATEMENT_END######
SELECT id, text FROM example_note ORDER BY id
######STATEMENT_END######
DROP TABLE example_note
