package com.google.api.client.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   * {@link OutputStream} that logs the data it receives.
   */
public class LoggingOutputStream extends FilterOutputStream {

    private final LoggingByteArrayOutputStream logStream;

    /**
     * @param outputStream original output stream
     * @param logger logger
     * @param level log level for messages
     * @param contentLoggingLimit content logging limit
     */
    public LoggingOutputStream(
            OutputStream outputStream, Logger logger, Level level, int contentLoggingLimit) {
        super(outputStream);
        this.logStream = new LoggingByteArrayOutputStream(logger, level, contentLoggingLimit);
    }

    /**
     * Gives callers the stream that receives a copy of every written byte.
     */
    public final LoggingByteArrayOutputStream getLogStream() {
        return logStream;
    }

    @Override
    public void close() throws IOException {
        logStream.close();
        super.close();
    }

    /**
     * Bytes go to the real stream first, so a write that throws there is never logged.
     */
    @Override
    public void write(int b) throws IOException {
        out.write(b);
        logStream.write(b);
    }

    /**
     * Same order as the single-byte write; the logged count is len exactly as passed.
     */
    @Override
    public void write(byte b[], int off, int len) throws IOException {
        out.write(b, off, len);
        logStream.write(b, off, len);
    }
}
