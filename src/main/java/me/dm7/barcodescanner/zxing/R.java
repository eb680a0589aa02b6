package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class attr {
        public static final int borderAlpha = 2130968635;
        public static final int borderColor = 2130968636;
        public static final int borderLength = 2130968637;
        public static final int borderWidth = 2130968638;
        public static final int cornerRadius = 2130968690;
        public static final int finderOffset = 2130968724;
        public static final int laserColor = 2130968779;
        public static final int laserEnabled = 2130968780;
        public static final int maskColor = 2130968815;
        public static final int roundedCorner = 2130968869;
        public static final int shouldScaleToFill = 2130968877;
        public static final int squaredFinder = 2130968888;

        private attr() {}
    }

    public static final class color {
        public static final int viewfinder_border = 2131099783;
        public static final int viewfinder_laser = 2131099784;
        public static final int viewfinder_mask = 2131099785;

        private color() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361798;
        public static final int viewfinder_border_width = 2131361799;

        private integer() {}
    }

    public static final class styleable {
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
        public static final int[] BarcodeScannerView = new int[] {
            2130968635,
            2130968636,
            2130968637,
            2130968638,
            2130968690,
            2130968724,
            2130968779,
            2130968780,
            2130968815,
            2130968869,
            2130968877,
            2130968888
        };

        private styleable() {}
    }
}
