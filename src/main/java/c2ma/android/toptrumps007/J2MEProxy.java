/*
 * Subclasses the shared J2MEProxy from the parent package and adds no members.
 */
package c2ma.android.toptrumps007;

public class J2MEProxy extends c2ma.android.J2MEProxy{

}
