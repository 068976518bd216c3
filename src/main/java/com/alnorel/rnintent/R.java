package com.alnorel.rnintent;

public final class R {
    private R() {}
 

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
    }
}
