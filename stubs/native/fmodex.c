/* Stand-in for the audio library libfmodexL.so: the activities load it, but no Java code calls
 * into it, so it holds nothing. */
typedef int fmodex_stand_in;
