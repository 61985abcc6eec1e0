-- Run at every start before the entities' tables are updated (see application.properties).
-- count_estimate: the planner's row estimate of a query, which ObjectInfoRepository's native SQL
-- calls in place of an exact count on large buckets.
CREATE OR REPLACE FUNCTION count_estimate(query text) RETURNS bigint AS $$
DECLARE
    plan_line record;
    estimate  bigint;
BEGIN
    FOR plan_line IN EXECUTE 'EXPLAIN ' || query LOOP
        estimate := substring(plan_line."QUERY PLAN" FROM ' rows=([[:digit:]]+)');
        EXIT WHEN estimate IS NOT NULL;
    END LOOP;
    RETURN estimate;
END;
$$ LANGUAGE plpgsql VOLATILE STRICT
@@
