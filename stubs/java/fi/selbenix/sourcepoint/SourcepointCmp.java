// Stand-in for the optional Sourcepoint module, which wraps that outside consent management
// platform and is not in this tree. The app only probes for this class (Dependencies), so it has
// no members.
package fi.selbenix.sourcepoint;

public final class SourcepointCmp {
}
