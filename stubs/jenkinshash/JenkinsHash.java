// Stand-in for the outside class jenkinshash.JenkinsHash, which no registry serves. The only caller,
// SessionParams.newSession, uses a new instance's hashCode(), which is Object's own, so it needs no members.
package jenkinshash;

public class JenkinsHash {
}
