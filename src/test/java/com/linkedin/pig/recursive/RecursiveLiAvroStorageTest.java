/*
 * Tests RecursiveLiAvroStorage end to end in Pig local mode. Each test uses write to store
 * single-column Avro rows into date-shaped directories under base, then uses load to read them
 * back and compares the sorted names or the error text. setUp sends System.err into err so that
 * tests can assert on printed warnings and directory lists, and tearDown restores it. Every test
 * gets a fresh PigServer and temporary folder. The aliases rows and data are registered again on
 * each call, and passesOtherArgumentsToAvroStorage reuses the rows alias left by its last write.
 */
package com.linkedin.pig.recursive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RecursiveLiAvroStorage in Pig local mode on Avro data that RecursiveAvroStorage writes
 * under a temporary folder.
 */
public class RecursiveLiAvroStorageTest {

    /**
     * today and now are taken in this zone because these tests expect num.days and num.hours to
     * count back in it when no storage.timezone is given.
     */
    private static final DateTimeZone LA = DateTimeZone.forID("America/Los_Angeles");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the original stream so that tearDown can put it back after each test.
     */
    private final PrintStream stderr = System.err;
    /**
     * Collects everything printed to System.err during one test; the autoflushing PrintStream in
     * setUp makes messages visible here at once.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PigServer pig;
    private String base;

    @Before
    public void setUp() throws Exception {
        System.setErr(new PrintStream(err, true));
        pig = new PigServer(ExecType.LOCAL);
        // base is not created here; the first store or mkdirs under it creates it.
        base = tmp.getRoot().getAbsolutePath() + "/data";
    }

    @After
    public void tearDown() {
        System.setErr(stderr);
    }

    // Stores one row for each name with RecursiveAvroStorage into base/dir.
    private void write(String dir, String... names) throws IOException {
        // Each name becomes one line of a fresh temp file, and Pig reads each line as the name
        // field.
        File tsv = tmp.newFile();
        Files.write(tsv.toPath(), Arrays.asList(names));
        pig.registerQuery("rows = LOAD '" + tsv + "' AS (name:chararray);");
        // The stored file comes out as part-m-00000.avro, which loadsLatest relies on when it
        // renames it.
        pig.store("rows", base + "/" + dir, "com.linkedin.pig.recursive.RecursiveAvroStorage()");
    }

    // Loads location with RecursiveLiAvroStorage(args) and returns the names, sorted.
    private List<String> load(String location, String args) throws IOException {
        // location and args are pasted into the script verbatim, so args must already be quoted
        // Pig literals joined by commas, e.g. "'date.range', 'num.days=2'"; an empty string yields
        // RecursiveLiAvroStorage().
        pig.registerQuery("data = LOAD '" + location + "' USING com.linkedin.pig.recursive.RecursiveLiAvroStorage("
                + args + ");");
        List<String> names = new ArrayList<String>();
        for (Iterator<Tuple> rows = pig.openIterator("data"); rows.hasNext(); ) {
            names.add((String) rows.next().get(0));
        }
        // Sorting makes the comparison independent of the order in which files are read.
        Collections.sort(names);
        return names;
    }

    private static String day(DateTime date) {
        // For 2026-01-02 this gives "daily/2026/01/02", formatted in the date's own zone.
        return "daily/" + DateTimeFormat.forPattern("yyyy/MM/dd").print(date);
    }

    private static String hour(DateTime date) {
        return "hourly/" + DateTimeFormat.forPattern("yyyy/MM/dd/HH").print(date);
    }

    @Test
    public void loadsDailyRangeByDates() throws Exception {
        write("daily/2026/01/01", "a");
        write("daily/2026/01/02", "b");
        write("daily/2026/01/03", "c");
        write("daily/2026/01/04", "d");
        // Both ends are inclusive: 0102 to 0103 picks b and c and leaves out 01 and 04.
        assertEquals(Arrays.asList("b", "c"), load(base, "'date.range', 'start.date=20260102;end.date=20260103'"));

        // a glob in the location takes the daily tree of each match
        write("us/daily/2026/01/02", "us");
        write("eu/daily/2026/01/02", "eu");
        // The brace glob expands to two locations, and each contributes its own daily/2026/01/02.
        assertEquals(Arrays.asList("eu", "us"), load(base + "/{us,eu}", "'date.range', 'start.date=20260102;end.date=20260102'"));

        // without end.date the range runs up to now; today is not written yet
        DateTime yesterday = new DateTime().minusDays(1);
        write(day(yesterday), "y");
        assertEquals(Arrays.asList("y"), load(base, "'date.range', 'start.date="
                + DateTimeFormat.forPattern("yyyyMMdd").print(yesterday) + ";error.on.missing=false'"));
    }

    @Test
    public void loadsHourlyRangeByDates() throws Exception {
        write("hourly/2026/01/01/22", "a");
        write("hourly/2026/01/01/23", "b");
        write("hourly/2026/01/02/00", "c");
        // The range crosses midnight: 2026010123 to 2026010200 picks hours 23 and 00 and skips 22.
        assertEquals(Arrays.asList("b", "c"), load(base, "'date.range', 'start.date=2026010123;end.date=2026010200'"));
    }

    @Test
    public void loadsLastDaysEndingYesterday() throws Exception {
        DateTime today = new DateTime(LA);
        write(day(today), "today");
        write(day(today.minusDays(1)), "1");
        write(day(today.minusDays(2)), "2");
        write(day(today.minusDays(3)), "3");
        // num.days=2 ends at yesterday, so it takes days -1 and -2 and excludes today.
        assertEquals(Arrays.asList("1", "2"), load(base, "'date.range', 'num.days=2'"));
        // days.ago=2 shifts that end back two days, so num.days=1 takes day -3 instead of -1.
        assertEquals(Arrays.asList("3"), load(base, "'date.range', 'num.days=1;days.ago=2'"));
    }

    @Test
    public void loadsLastHoursEndingThePreviousHour() throws Exception {
        DateTime now = new DateTime(LA);
        write(hour(now), "now");
        write(hour(now.minusHours(1)), "1");
        write(hour(now.minusHours(2)), "2");
        // num.hours=1 takes only the previous hour, and hours.ago=1 moves it one further back, to
        // -2.
        assertEquals(Arrays.asList("1"), load(base, "'date.range', 'num.hours=1'"));
        assertEquals(Arrays.asList("2"), load(base, "'date.range', 'num.hours=1;hours.ago=1'"));
    }

    @Test
    public void handlesMissingDays() throws Exception {
        write("daily/2026/01/01", "a");
        write("daily/2026/01/03", "c");
        // The 04 directory exists but is empty, so it still counts as missing, and the error names
        // it.
        new File(base, "daily/2026/01/04").mkdirs();
        String range = "'date.range', 'start.date=20260101;end.date=20260104";

        Exception e = assertThrows(Exception.class, () -> load(base, range + "'"));
        assertTrue(e.getMessage(), e.getMessage().contains("Missing directory file:" + base + "/daily/2026/01/04"));
        assertEquals(Arrays.asList("a", "c"), load(base, range + ";error.on.missing=false'"));

        write("hourly/2026/01/02/05", "b5");
        write("hourly/2026/01/04/07", "d7");
        // Days 02 (no daily directory) and 04 (empty) are filled from their hourly directories,
        // while 01 and 03 still come from daily.
        assertEquals(Arrays.asList("a", "b5", "c", "d7"), load(base, range + ";use.hourly.for.missing.daily=true'"));
    }

    @Test
    public void failsPastTheMissingTolerance() throws Exception {
        write("daily/2026/01/01", "a");
        write("daily/2026/01/04", "d");
        String range = "'date.range', 'start.date=20260101;end.date=20260104;error.missing.tolerance=";

        // two of four days are missing: floor(0.5 x 4) = 2 are allowed, floor(0.4 x 4) = 1 is not enough
        assertEquals(Arrays.asList("a", "d"), load(base, range + "0.5'"));
        // With 0.4 only one missing day is allowed, so the two missing days fail with the counts
        // shown.
        Exception e = assertThrows(Exception.class, () -> load(base, range + "0.4'"));
        assertTrue(e.getMessage(), e.getMessage().contains("Exceeded the number of maximum missing tolerance (1) out of (4)"));
    }

    @Test
    public void loadsDateNamedDirectoriesWithoutDailyTree() throws Exception {
        // Date-named directories are matched without a daily or hourly tree: 20260101 and the
        // nested hourly name 2026010105 fall in the range, while 20260103 does not.
        write("logs/20260101", "a");
        write("logs/x/2026010105", "b");
        write("logs/20260103", "c");
        assertEquals(Arrays.asList("a", "b"), load(base + "/logs", "'date.range', 'start.date=20260101;end.date=20260102'"));

        // A range that matches no directory at all fails instead of returning no rows.
        Exception e = assertThrows(Exception.class,
                () -> load(base + "/logs", "'date.range', 'start.date=20250101;end.date=20250102'"));
        assertTrue(e.getMessage(), e.getMessage().contains("Could not find any avro files under the candidate paths"));

        // num.days and num.hours take whole days and hours, so the first one in the range is found too
        String zone = ";storage.timezone=" + DateTimeZone.getDefault().getID() + "'";
        // The names are formatted in the JVM default zone, so storage.timezone is set to that zone
        // to keep the loader's notion of yesterday and the previous hour the same.
        write("recent/" + DateTimeFormat.forPattern("yyyyMMdd").print(new DateTime().minusDays(1)), "day");
        write("recent/" + DateTimeFormat.forPattern("yyyyMMddHH").print(new DateTime().minusHours(1)), "hour");
        assertEquals(Arrays.asList("day"), load(base + "/recent", "'date.range', 'num.days=1" + zone));
        assertEquals(Arrays.asList("hour"), load(base + "/recent", "'date.range', 'num.hours=1" + zone));
    }

    @Test
    public void loadsLatest() throws Exception {
        write("old", "old");
        write("new", "new");
        File snapshots = new File(base, "snapshots");
        snapshots.mkdirs();
        // Both outputs end up as date-named files in one directory; #LATEST loads only
        // 20260102.avro, the later name.
        Files.move(new File(base, "old/part-m-00000.avro").toPath(), new File(snapshots, "20260101.avro").toPath());
        Files.move(new File(base, "new/part-m-00000.avro").toPath(), new File(snapshots, "20260102.avro").toPath());
        assertEquals(Arrays.asList("new"), load(base + "/snapshots#LATEST", ""));
    }

    @Test
    public void loadsEverythingWithoutDateParams() throws Exception {
        write("daily/2026/01/01", "a");
        write("hourly/2026/01/01/00", "b");
        // With no arguments, everything under base is read recursively, daily and hourly alike,
        // and a warning goes to stderr.
        assertEquals(Arrays.asList("a", "b"), load(base, ""));
        assertTrue(err.toString().contains("This could lead to double counting of hourly and daily data."));

        // A location that does not exist fails with its path in the message.
        Exception e = assertThrows(Exception.class, () -> load(base + "/none", ""));
        assertTrue(e.getMessage(), e.getMessage().contains("path does not exist: " + base + "/none"));
    }

    @Test
    public void passesOtherArgumentsToAvroStorage() throws Exception {
        write("names", "a");
        // narrow has two fields and wide has three, so the two days carry different Avro schemas.
        pig.registerQuery("narrow = FOREACH rows GENERATE name, 1 AS day;");
        pig.store("narrow", base + "/daily/2026/01/01", "com.linkedin.pig.recursive.RecursiveAvroStorage()");
        pig.registerQuery("wide = FOREACH rows GENERATE name, 2 AS day, 3 AS clicks;");
        pig.store("wide", base + "/daily/2026/01/02", "com.linkedin.pig.recursive.RecursiveAvroStorage()");

        // files of differing schemas load together, under the merged schema, only with multiple_schemas
        assertEquals(Arrays.asList("a", "a"),
                load(base, "'date.range', 'start.date=20260101;end.date=20260102', 'multiple_schemas'"));
        // The merged schema holds name, day and clicks, hence 3 fields.
        assertEquals(3, pig.dumpSchema("data").size());
        // Without date.range, the multiple_schemas argument alone is still passed through to
        // AvroStorage.
        assertEquals(Arrays.asList("a", "a"), load(base + "/daily", "'multiple_schemas'"));
        assertEquals(3, pig.dumpSchema("data").size());
    }

    @Test
    public void printsUsedDirectoriesNewestFirst() throws Exception {
        write("daily/2026/01/01", "a");
        write("daily/2026/01/02", "b");
        load(base, "'date.range', 'start.date=20260101;end.date=20260102;used.dirs.verbose=true'");
        // The directories are listed newest first, 02 before 01, one per line.
        assertTrue(err.toString(), err.toString().contains("USING DIRECTORY: file:" + base + "/daily/2026/01/02\n"
                + "USING DIRECTORY: file:" + base + "/daily/2026/01/01\n"));
    }

    @Test
    public void rejectsWrongOptions() throws Exception {
        // daily is created so that the error comes from using date.range with a daily path, not
        // from a missing path.
        new File(base, "daily").mkdirs();
        Exception e = assertThrows(Exception.class,
                () -> load(base + "/daily", "'date.range', 'start.date=20260101'"));
        assertTrue(e.getMessage(), e.getMessage().contains("Trying to use LiAvroStorage with data.range and \"hourly\" or \"daily\" in the path"));
        // A six-digit date is rejected; only the eight- and ten-digit forms are accepted.
        e = assertThrows(Exception.class, () -> load(base, "'date.range', 'start.date=202601'"));
        assertTrue(e.getMessage(), e.getMessage().contains("improper date params, use yyyyMMdd or yyyyMMddHH"));
        // end.date on its own does not count as a usable set of date parameters.
        e = assertThrows(Exception.class, () -> load(base, "'date.range', 'end.date=20260101'"));
        assertTrue(e.getMessage(), e.getMessage().contains("no proper date params found"));
    }
}
