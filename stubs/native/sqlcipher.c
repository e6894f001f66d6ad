/*
 * Stand-in for SQLCipher's native library on the JVM host (tests and the start command).
 * ShamelApplication calls System.loadLibrary("sqlcipher"); sqlcipher-android's own library is
 * built for Android and can't load here. This empty library lets that call succeed; the database
 * itself opens through the stand-in SupportOpenHelperFactory in stubs/.
 */
int shamel_sqlcipher_stand_in;
