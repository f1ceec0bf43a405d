// Stand-in for com.parse.ParseException (the Parse client, not served by any registry here).
// Written for this project from its callers.
package com.parse;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
