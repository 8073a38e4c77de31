/*
 * Stand-in for LiquidFun's native libraries, liquidfun and liquidfun_jni, which MainActivity loads in onCreate.
 * It is built as both, empty: the Java stand-ins in stubs/src/com/google/fpl/liquidfunpaint do the work.
 */
