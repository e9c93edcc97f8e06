/*
 * Turns a load location, plus optional date-range options, into the concrete input paths handed to
 * the parent Avro storage. The varargs constructor takes a "date.range" argument and its options
 * out into dateParams. relativeToAbsolutePath then takes one of three routes: a "#LATEST" suffix,
 * a date range, or a plain path checked for existence. For a date range, getDateRangePaths builds
 * a window of days or hours and walks it from newest to oldest through year/month/day[/hour]
 * folders under "daily" or "hourly". If no such folder matches, it instead scans the tree for
 * folders named yyyyMMdd or yyyyMMddHH inside the window.
 */
package com.linkedin.pig.recursive;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.log4j.Logger;
import org.apache.pig.ResourceSchema;
import org.apache.pig.piggybank.storage.avro.AvroStorageUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.parser.ParseException;

public class RecursiveLiAvroStorage extends RecursiveAvroStorage {

    /**
     * Stays null unless "date.range" was passed; relativeToAbsolutePath uses null-versus-set to
     * choose between the date-range route and the plain-path route.
     */
    private Map<String, String> dateParams = null;
    /**
     * Joda formatters are immutable, so one static instance can be shared; a value parsed without
     * a zone gets the JVM default zone at midnight.
     */
    private static DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyyMMdd");
    private static DateTimeFormatter dtfwHour = DateTimeFormat.forPattern("yyyyMMddHH");
    private static final Logger log = Logger.getLogger(RecursiveLiAvroStorage.class);
    public RecursiveLiAvroStorage() {
        super(false);
    }

    // a "date.range" entry is followed by its options ("key=value;key=value"); both are taken out before init
    public RecursiveLiAvroStorage(String... parts) throws IOException, ParseException {
        // A mutable copy is needed because Arrays.asList cannot remove elements. For example,
        // ("date.range", "num.days=7", "x") leaves only ("x") for init.
        ArrayList<String> partsList = new ArrayList<String>();
        partsList.addAll(Arrays.asList(parts));
        int idx = partsList.indexOf("date.range");
        if (idx > -1) {
            // After the first removal the options string shifts into idx, so the same index is
            // read and then removed. If nothing remains, init is never called.
            partsList.remove(idx);
            dateParams = parseOptions(partsList.get(idx));
            partsList.remove(idx);
            if (partsList.size() > 0) {
                super.init(partsList.toArray(new String[partsList.size()]));
            }
        } else {
            super.init(parts);
        }
    }

    @Override
    public ResourceSchema getSchema(String location, Job job)
            throws IOException {
        // The check is disabled on every call, before the parent looks up the schema.
        super.disableSchemaCheck();
        return super.getSchema(location, job);
    }

    private Map<String, String> parseOptions(String options) {
        HashMap<String, String> map = new HashMap<String, String>();
        // "num.days=3;days.ago=1" gives {num.days:3, days.ago:1}. Each option needs an '=', or
        // reading parts[1] throws. Any text after a second '=' is dropped, and a repeated key
        // keeps its last value.
        for (String option : options.split(";")) {
            String[] parts = option.split("=");
            map.put(parts[0], parts[1]);
        }
        return map;
    }

    @Override
    public void setLocation(String location, Job job) throws IOException {
        super.setLocation(location, job);
    }


    private Path createPath(Path base, int year, int month, int day) {
        return createPath(base, year, month, day, -1);
    }

    /**
     * An hour of -1 means a daily path. "00" pads to at least two digits but never cuts, so a
     * four-digit year stays whole, while month 3, day 5, hour 7 become 03/05/07.
     */
    private Path createPath(Path base, int year, int month, int day, int hour) {
        NumberFormat nf2 = new DecimalFormat("00");
        return new Path(base, hour != -1 ?
                nf2.format(year) + "/" + nf2.format(month) + "/" + nf2.format(day) + "/" + nf2.format(hour) :
                nf2.format(year) + "/" + nf2.format(month) + "/" + nf2.format(day)
        );
    }

    private Path[] getDateRangePaths(Path basePath, FileSystem fs) throws IOException {
        // Kept for the fallback scan, because basePath gets "daily" or "hourly" appended below.
        Path origPath = basePath;
        DateTime endDate = null;
        DateTime startDate = null;
        DateTimeZone storageTimeZone = null;
        ArrayList<Path> dirs = new ArrayList<Path>();
        int hourStep = 0;
        boolean errorOnMissing = true;
        float errorMissingTolerance = 1.0f;
        String dateParamStr = "";

        // Boolean.valueOf is true only for "true" in any case; any other value turns fail-fast
        // off.
        if (dateParams.containsKey("error.on.missing")) {
            errorOnMissing = Boolean.valueOf(dateParams.get("error.on.missing"));
        }

        if (dateParams.containsKey("error.missing.tolerance")) {
            errorMissingTolerance = Float.valueOf(dateParams.get("error.missing.tolerance"));
            // A tolerance always turns fail-fast off, whatever error.on.missing says. With
            // fail-fast off and the default tolerance of 1.0, every step may be missing; only the
            // empty-result check then throws.
            errorOnMissing = false;
        }

        if (dateParams.containsKey("storage.timezone")) {
            storageTimeZone = DateTimeZone.forID(dateParams.get("storage.timezone"));
        } else {
            storageTimeZone = DateTimeZone.forID("America/Los_Angeles");
        }

        // Relative windows end at the last complete day in storageTimeZone. For example, with
        // num.days=3 the window covers the three days before today. Adding days.ago=2 moves both
        // ends back two more days.
        if (dateParams.containsKey("num.days")) {
            basePath = new Path(basePath, "daily");
            endDate = new DateTime(storageTimeZone).withTimeAtStartOfDay().minusDays(1);
            startDate = endDate.minusDays(Integer.parseInt(dateParams.get("num.days")) - 1);
            dateParamStr += "num.days=" + dateParams.get("num.days") + " ";
            if (dateParams.containsKey("days.ago")) {
                startDate = startDate.minusDays(Integer.parseInt(dateParams.get("days.ago")));
                endDate = endDate.minusDays(Integer.parseInt(dateParams.get("days.ago")));
                dateParamStr += "days.ago=" + dateParams.get("days.ago") + " ";
            }
            hourStep = 24;
        } else if (dateParams.containsKey("num.hours")) {
            basePath = new Path(basePath, "hourly");
            // Rounding down to the hour and then subtracting one gives the last complete hour.
            // num.hours=4 then covers that hour and the three before it.
            endDate = new DateTime(storageTimeZone).hourOfDay().roundFloorCopy().minusHours(1);
            startDate = endDate.minusHours(Integer.parseInt(dateParams.get("num.hours")) - 1);
            dateParamStr += "num.hours=" + dateParams.get("num.hours") + " ";
            if (dateParams.containsKey("hours.ago")) {
                startDate = startDate.minusHours(Integer.parseInt(dateParams.get("hours.ago")));
                endDate = endDate.minusHours(Integer.parseInt(dateParams.get("hours.ago")));
                dateParamStr += "hours.ago=" + dateParams.get("hours.ago") + " ";
            }
            hourStep = 1;
        } else if (dateParams.containsKey("start.date")) {
            String start = dateParams.get("start.date");
            String end = null;
            dateParamStr += "start.date=" + dateParams.get("start.date") + " ";
            if (dateParams.containsKey("end.date")) {
                end = dateParams.get("end.date");
                dateParamStr += "end.date=" + dateParams.get("end.date") + " ";
            }

            // The length of start.date picks the granularity. end.date must use the same pattern,
            // and without it the end is now. Both values here use the JVM default zone, not
            // storageTimeZone.
            if (start.length() == 8) {
                basePath = new Path(basePath, "daily");
                endDate = end == null ? new DateTime() : dtf.parseDateTime(end);
                startDate = dtf.parseDateTime(start);
                hourStep = 24;
            } else if (start.length() == 10) {
                basePath = new Path(basePath, "hourly");
                endDate = end == null ? new DateTime() : dtfwHour.parseDateTime(end);
                startDate = dtfwHour.parseDateTime(start);
                hourStep = 1;
            } else {
                throw new RuntimeException("improper date params, use yyyyMMdd or yyyyMMddHH - (" + dateParamStr + ")");
            }
        } else {
            throw new RuntimeException("no proper date params found - (" + dateParamStr + ")");
        }

        // basePath may contain glob characters. Each match is walked on its own, and its
        // directories all go into one shared list.
        FileStatus[] deGlobbed = fs.globStatus(basePath);
        if(deGlobbed != null && deGlobbed.length > 0) {

            for (FileStatus realPath : deGlobbed) {
                DateTime end = endDate;
                // Counts the days or hours in the window, ends included. For example, 72 hours
                // between the ends / 24 = 3, + 1 gives 4 days. A tolerance of 0.5 then allows
                // floor(2.0) = 2 missing days.
                int hourStepsBetween = Hours.hoursBetween(startDate, endDate).dividedBy(hourStep).getHours() + 1;
                int hourStepsMissingTolerance = (int) Math.floor(errorMissingTolerance * hourStepsBetween);
                int missingDataSteps = 0;
                dateParamStr += "steps - " + hourStepsBetween + ", tolerance - " + hourStepsMissingTolerance;

                while (end.compareTo(startDate) >= 0) {

                    Path loc;
                    if (basePath.getName().equals("daily")) {
                        loc = createPath(realPath.getPath(),
                                end.getYear(), end.getMonthOfYear(), end.getDayOfMonth());
                    } else {
                        loc = createPath(realPath.getPath(),
                                end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), end.getHourOfDay());
                    }

                    // A directory counts as present only if it has at least one entry matching
                    // "*avro".
                    if (fs.exists(loc) && fs.globStatus(new Path(loc, "*avro")).length > 0) {
                        dirs.add(loc);
                    } else {
                        // This is the "hourly" sibling of the matched daily directory, for the
                        // same day. Each entry listed in it is added as it is, without an avro
                        // check, and this fill does not count toward missingDataSteps.
                        Path hourPath = createPath(new Path(realPath.getPath().getParent(), "hourly"),
                                end.getYear(), end.getMonthOfYear(), end.getDayOfMonth());

                        // if data does not exists AND we are looking for daily AND it's OK to use hourly fill and hourlys exist, use them
                        if (basePath.getName().equals("daily")
                                && dateParams.containsKey("use.hourly.for.missing.daily")
                                && dateParams.get("use.hourly.for.missing.daily").toLowerCase().equals("true")
                                && fs.exists(hourPath)) {
                            for(FileStatus hour : fs.listStatus(hourPath))
                                dirs.add(hour.getPath());
                        } else {
                            if (errorOnMissing) {   // failfast and we know we've failed, so blow up
                                throw new RuntimeException("Missing directory " + loc.toString() + " - (" + dateParamStr + ")");
                            } else {
                                // check for data missing past tolerance and if this is the case, blow up
                                if ( ++missingDataSteps > hourStepsMissingTolerance ) {
                                    throw new RuntimeException("Exceeded the number of maximum missing tolerance (" + hourStepsMissingTolerance + ") out of (" + hourStepsBetween + ") - (" + dateParamStr + ")");
                                }
                            }
                        }
                    }
                    // Daily steps subtract a calendar day rather than 24 hours, so the cursor
                    // stays at midnight. The loop ends once the cursor passes startDate.
                    if (hourStep == 24)
                        end = end.minusDays(1);
                    else
                        end = end.minusHours(hourStep);
                }
            }

            // The tolerance can let every step be missing, so an empty result is rejected here.
            if (dirs.size() == 0) {
                throw new RuntimeException("No avro data found in " + basePath.toString() + " using " + dateParamStr);
            }

            return dirs.toArray(new Path[dirs.size()]);
        }

        else{
            // This branch runs when base/daily or base/hourly matches nothing. It ignores
            // error.on.missing and the tolerance, and fails only if no avro file is found at all.
            Set<Path> candidatePaths = checkForFilesWithDatePattern(fs, origPath, startDate, endDate, false);
            Set<Path> avroFiles = new HashSet<Path>();
            for(Path candidateFile : candidatePaths){
                avroFiles.addAll(searchForAvroFiles(fs, candidateFile));
            }

            if(avroFiles.isEmpty()){
                throw new RuntimeException("Could not find any avro files under the candidate paths " + Joiner.on(",").join(candidatePaths));
            }
            return avroFiles.toArray(new Path[avroFiles.size()]);
        }
    }

    private DateTime parseDateTime(String dirName)
    {
        // Only names of exactly 8 or 10 characters are tried. A name that fails to parse gives
        // null instead of an exception, so such directories are just not counted as in range.
        if (dirName.length() == 8) {
            try
            {
                return dtf.parseDateTime(dirName);
            }
            catch (Exception e){
                return null;
            }
        } else if (dirName.length() == 10) {
            try {
                return dtfwHour.parseDateTime(dirName);
            } catch (Exception e) {
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * matchesPattern is inherited downward: once a directory's name falls inside [start, end]
     * (ends included), every file below it is kept, however deep. Files under directories that are
     * not in range, and not below one that is, are never kept.
     */
    private Set<Path> checkForFilesWithDatePattern(FileSystem fs, Path path, DateTime start, DateTime end, boolean matchesPattern) throws IOException
    {
        FileStatus[] fileStatuses = fs.listStatus(path);
        Set<Path> results = new HashSet<Path>();
        for(FileStatus fileStatus : fileStatuses){
            Path childPath = fileStatus.getPath();
            if(fileStatus.isDir()){
                String fileName = childPath.getName();
                DateTime dateTime = parseDateTime(fileName);
                boolean newMatchesPattern = matchesPattern ||
                        (dateTime != null && dateTime.compareTo(start) >=0 && dateTime.compareTo(end) <=0);
                results.addAll(checkForFilesWithDatePattern(fs, childPath, start, end, newMatchesPattern));
            }
            else if(matchesPattern){
                results.add(childPath);
            }
        }

        return results;
    }

    /**
     * Keeps files whose names end in "avro", at any depth, and descends into every subdirectory.
     */
    private Set<Path> searchForAvroFiles(FileSystem fs, Path path) throws IOException{
        FileStatus[] fileStatuses = fs.listStatus(path);
        Set<Path> results = new HashSet<Path>();
        for(FileStatus fileStatus : fileStatuses) {
            Path childPath = fileStatus.getPath();
            if (fileStatus.isDir()) {
                results.addAll(searchForAvroFiles(fs, childPath));
            }
            else{
                String fileName = childPath.getName();
                if(fileName.endsWith("avro")){
                    results.add(childPath);
                }
            }
        }
        return results;
    }

    @Override
    public String relativeToAbsolutePath(String location, Path curDir)
            throws IOException {
        // Resolves against the default FileSystem of a fresh Configuration on each call.
        Configuration c = new Configuration();
        FileSystem fs = FileSystem.get(c);

        if(location.endsWith("#LATEST")) {

            // The existence check runs on the location with the "#LATEST" suffix removed. The path
            // sent to the parent is the one AvroStorageUtils.getLast returns for it.
            FileStatus[] gs = fs.globStatus(new Path((location.substring(0, location.indexOf("#LATEST")))));
            if (gs == null || gs.length == 0)
                throw new IOException("path does not exist: " + location + "\n");

            Path latest = AvroStorageUtils.getLast(new Path(location.substring(0, location.indexOf("#LATEST"))), fs);

            if(location.contains("tracking"))
                System.err.print("WARNING: It looks like you are using #LATEST with tracking data. " +
                "We have not defined what this means. Try to use date.range instead.\n");
            return super.relativeToAbsolutePath(latest.toString(), curDir);
        }

        if(dateParams!=null) {
            // getDateRangePaths appends "daily" or "hourly" itself, so a location that already
            // names one is rejected.
            if (location.contains("/daily") || location.contains("/hourly"))
                throw new IOException("Trying to use LiAvroStorage with data.range and \"hourly\" or \"daily\" in the path: " +
                        "path=" + location + "\nOmit the end of the path, or drop the date.range and try again.\n");

            FileStatus[] gs = fs.globStatus(new Path(location));
            if (gs == null || gs.length == 0)
                throw new IOException("path does not exist: " + location + "\n");

            Path[] paths = getDateRangePaths(new Path(location), fs);
            StringBuffer sb = new StringBuffer();

            // Builds a comma-separated list, for example "a,b,". getDateRangePaths throws instead
            // of returning an empty array, so there is always a trailing comma to delete.
            for(int i = 0; i< paths.length; ++i) {
                sb.append(paths[i].toString() + ",");
                // Setting used.dirs.verbose to true, in any case, prints each chosen path to
                // stderr.
                if ( dateParams.containsKey("used.dirs.verbose") && dateParams.get("used.dirs.verbose").toLowerCase().equals("true") ) {
                    System.err.println("USING DIRECTORY: " + paths[i].toString());
                }
            }

            // backup one space to remove the trailing ','
            sb.delete(sb.length()-1,sb.length());
            return super.relativeToAbsolutePath(sb.toString(), curDir);
        }

        // A plain location without "daily" or "hourly" only triggers a warning. It must still
        // match something, or an IOException is thrown.
        if (!(location.contains("daily") || location.contains("hourly")))
            System.err.print("WARNING: It looks like you are LiAvroStorage with no date parameters specified. " +
            "This could lead to double counting of hourly and daily data.\n");

        FileStatus[] gs = fs.globStatus(new Path(location));
        if (gs == null || gs.length == 0)
            throw new IOException("path does not exist: " + location + "\n");

        return super.relativeToAbsolutePath(location, curDir);
    }

}
