/* Stand-in for leaflib, the native library behind WlTransaction (not served). */
