-- Slowest transactions
SELECT Id, SessionId, Action, Duration, SqlTime, SqlCount, Start FROM Transaction ORDER BY Duration DESC LIMIT 20;

-- Where the time of a transaction goes
SELECT t.Action, SUM(t.Duration) AS Total, SUM(t.ComputationTime) AS Computation, SUM(t.DatastoreTime) AS Datastore, SUM(t.SqlTime) AS Sql, COUNT(*) AS Count FROM Transaction t GROUP BY t.Action ORDER BY Total DESC;

-- Most frequent and slowest SQL statements
SELECT DetailInfo, COUNT(*) AS Count, SUM(Duration) AS Total, MAX(Duration) AS Longest FROM Sql GROUP BY DetailInfo ORDER BY Total DESC LIMIT 20;

-- From a transaction down to its SQL
SELECT t.Id AS TransactionId, c.Action AS Computation, d.Action AS Datastore, s.DetailInfo AS Sql, s.Duration FROM Transaction t JOIN Computation c ON c.TransactionId = t.Id JOIN Datastore d ON d.ComputationId = c.Id JOIN Sql s ON s.DatastoreId = d.Id WHERE t.Id = ? ORDER BY s.Duration DESC;
