/*
 * A checked exception that carries a numeric error code beside its message, with or without a
 * cause; the nested CodeError constants list the codes callers pass in.
 */
package com.MelroTec;

public class RecorderException extends Exception{
    /**
     * Both constructors overwrite this, so it is 0 only when 0 is passed, and 0 matches no
     * CodeError constant.
     */
    private int codeError = 0;

    public RecorderException(String detailMessage, int codeError) {
        super(detailMessage);
        this.codeError = codeError;
    }

    public RecorderException(String detailMessage, Throwable throwable, int codeError) {
        super(detailMessage, throwable);
        this.codeError = codeError;
    }

    public int getCodeError() {
        return codeError;
    }

    public static class CodeError{
        public static final int ERROR_BUFFER_SIZE = 1;
        public static final int ERROR_BUFFER_SIZE_STEREO = 2;
        public static final int ERROR_INITIALIZE_RECORDER = 3;
        public static final int ERROR_CREATE_FOLDER = 4;
        public static final int ERROR_PATH_IS_EMPTY = 5;
        public static final int ERROR_FILE_IS_EXIST = 6;
        public static final int ERROR_CREATE_FILE = 7;

    }
}
