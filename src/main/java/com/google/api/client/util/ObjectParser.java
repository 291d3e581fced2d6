package com.google.api.client.util;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
   * Interface to parse an input stream.
   */
public interface ObjectParser {
    /**
     * Parses the content of the given input stream into an instance of the given destination
     * class.
     *
     * @param in    input stream to parse
     * @param charset content charset
     * @param <T>   destination class type
     * @return instance of the parsed destination class
     */
    <T> T parseAndClose(InputStream in, Charset charset, Class<T> destinationClass);
}
