package com.ixvetro.utils;

import java.io.IOException;

/**
 * Input that does not have the expected form.
 */
public class InvalidInputException extends IOException {

    public InvalidInputException(String s) {
        super(s);
    }
}
