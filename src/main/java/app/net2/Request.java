package app.net2;

import java.io.IOException;

import app.io.DataStream;

/**
 * A request sent by Connection, or a server push built by ConnectionListener.findRequest.
 * Connection writes it through writePayload and hands it its reply through onResponse and
 * onComplete; subclasses override writeRequest or writeBody, readResponse or readBody, and
 * handleResult or onFinished. The base itself writes and reads no bytes.
 */
public class Request {
    // Queue links, null when not queued
    public Request prev;
    public Request next;

    // Frame id, taken from Connection on enqueue and echoed by the reply
    public int id;
    // Opcode, sent as the frame type
    public int type;
    // Reply status: the type field of the reply or push frame header
    public int responseCode;

    // A lower value is sent earlier
    public int priority = 10;
    // enqueue refuses the request once the queue holds more than this
    public int queueLimit = 1000;
    // Only tracked requests wait in Connection's pending table for their reply
    public boolean tracked = true;
    public boolean finalFlag;
    public boolean streamFlag;

    // 1 queued, 2 taken, 3 written, 4 reading, 5 read, 6 done
    public int state;
    // Payload bytes sent, for in-flight accounting
    public int size;
    public int timeout;
    public int retries;

    public void prepare() {
    }

    /**
     * Each layer only calls the next, so a subclass overrides the one level it needs; an override
     * that skips the super call cuts off the levels below it.
     */
    public void writePayload(DataStream ds) throws IOException {
        writeRequest(ds);
    }

    public void writeRequest(DataStream ds) throws IOException {
        writeBody(ds);
    }

    public void writeBody(DataStream ds) throws IOException {
    }

    public void afterWrite() {
    }

    /**
     * Connection passes the reply stream here; readResponse and readBody are the override points
     * below it.
     */
    public void onResponse(DataStream ds) throws IOException {
        readResponse(ds);
    }

    public void readResponse(DataStream ds) throws IOException {
        readBody(ds);
    }

    public void readBody(DataStream ds) throws IOException {
    }

    /**
     * Runs handleResult, which runs onFinished; overriding either without calling super skips
     * onFinished.
     */
    public void onComplete() {
        handleResult();
    }

    public void handleResult() {
        onFinished();
    }

    public void onFinished() {
    }
}
