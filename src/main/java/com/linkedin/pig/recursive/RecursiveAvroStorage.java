/*
 * Extends piggybank's AvroStorage so that a subclass can hand its own argument array to
 * AvroStorage's parsers through init, and can switch off the schema check. The boolean constructor
 * calls disableSchemaCheck right after super(), so the flag is set before any argument parsing.
 */
package com.linkedin.pig.recursive;

import java.io.IOException;

import org.apache.pig.piggybank.storage.avro.AvroStorage;
import org.json.simple.parser.ParseException;

/**
 * piggybank's AvroStorage, whose input format already lists input directories recursively, with
 * the arguments and the schema check open to subclasses.
 */
public class RecursiveAvroStorage extends AvroStorage {

    public RecursiveAvroStorage() {
        super();
    }

    public RecursiveAvroStorage(boolean checkSchema) {
        super();
        if (!checkSchema) {
            disableSchemaCheck();
        }
    }

    // Reads the arguments as AvroStorage(String[]) does: a single argument other than its flags is
    // a JSON string.
    protected void init(String[] parts) throws IOException, ParseException {
        // Example: {"no_schema_check"} takes the list branch, while {"{...}"} takes the JSON
        // branch; two or more parts, or an empty array, always go to the list parser.
        if (parts.length == 1
                && !parts[0].equalsIgnoreCase("no_schema_check")
                && !parts[0].equalsIgnoreCase("ignore_bad_files")
                && !parts[0].equalsIgnoreCase("multiple_schemas")) {
            init(parseJsonString(parts[0]));
        } else {
            init(parseStringList(parts));
        }
    }

    // AvroStorage's checkSchema is private; its own "no_schema_check" argument turns it off.
    protected void disableSchemaCheck() {
        try {
            // The parsed result is discarded; only the flag that parsing sets matters.
            parseStringList(new String[] {"no_schema_check"});
        } catch (IOException e) {
            // Wrapping the checked exception lets the constructor call this without declaring
            // IOException.
            throw new RuntimeException(e);
        }
    }
}
