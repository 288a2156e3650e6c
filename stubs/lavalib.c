/* Stand-in for the native library of the closed NeoReader barcode SDK. ScannerActivity loads
   "lavalib" when its class loads; the Java stand-in needs no native code, so this is empty. */
