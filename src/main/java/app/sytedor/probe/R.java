package app.sytedor.probe;

public final class R {
    public static final class xml {
        public static int file_paths = 2131427328;
        private xml() {}
    }

    private R() {}
}
