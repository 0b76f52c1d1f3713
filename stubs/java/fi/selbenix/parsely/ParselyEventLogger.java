// Stand-in for the optional Parse.ly module, which wraps that outside analytics service and is not
// in this tree. The app only probes for this class (Dependencies), so it has no members.
package fi.selbenix.parsely;

public final class ParselyEventLogger {
}
