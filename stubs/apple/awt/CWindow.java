// Stand-in for the Mac OS window peer apple.awt.CWindow (Apple's Java runtime, not served): a type only.
// The project tests a peer against it where mrj.version is set, which never happens off a Mac.
package apple.awt;

public class CWindow {
}
