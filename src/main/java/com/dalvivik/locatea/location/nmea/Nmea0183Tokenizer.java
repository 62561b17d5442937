/*
 * Splits one NMEA sentence into its comma-separated fields, returning null once none remain. The
 * last field ends at the "*" that starts the checksum, and any "*" left inside a token is cut off
 * together with what follows it.
 */
package com.dalvivik.locatea.location.nmea;

public class Nmea0183Tokenizer {

    protected final static String DELIMITER = ",";
    protected final static String DELIMITER_END = "*";

    protected int _currentPosition;
    protected int _nextPosition;

    private String _data;



    public Nmea0183Tokenizer(String data) {
        // data must not be null; a sentence with no comma yields no tokens at all.
        _data = data;
        _currentPosition = 0;

        _nextPosition = _data.indexOf(DELIMITER, _currentPosition);
    }


    public boolean hasNext() {
        return _nextPosition != -1 && _currentPosition <= _nextPosition;
    }

    public String next() {
        if (!hasNext()) {
            return null;
        }

        String token = _data.substring(_currentPosition, _nextPosition);

        // Move the position after the next delimiter.
        _currentPosition = _nextPosition + 1;

        // Find the next occurrence of the delimiter.
        _nextPosition = _data.indexOf(DELIMITER, _currentPosition);

        if (_nextPosition == -1) {
            // With no comma left, the last field ends at "*": in "...,45*75" the final token is
            // "45", and the next call returns null.
            _nextPosition = _data.indexOf(DELIMITER_END, _currentPosition);
        }

        int cksIndex;
        // Cuts a token at its last "*", dropping the checksum text after it.
        if ((cksIndex = token.lastIndexOf('*')) != -1) {
            token = token.substring(0, cksIndex);
        }

        return token;
    }
}
