/*
 * Value type for tags and branch revisions; instances come only from the factories, and equality
 * and hash both use the string form.
 */
package dorriria.core.impl;

/**
 * A tag such as "0.7-1" (sub "1"), or a revision of a branch written "BRANCH@REVISION".
 * The revision "head" moves; "workspace" is the working copy.
 */
public class Version {

    public static final Version TRUNK_HEAD = newRevision("trunk", "head");

    private final String tag;
    private final String branch;
    private final String revision;

    private Version(String tag, String branch, String revision) {
        this.tag = tag;
        this.branch = branch;
        this.revision = revision;
    }

    public static Version newTag(String tag) {
        return new Version(tag, null, null);
    }

    public static Version newRevision(String branch, String revision) {
        return new Version(null, branch, revision);
    }

    public static Version fromString(String s, Version defaultValue) {
        if (s == null) return defaultValue;
        // Splits at the first '@': "rel@r7" gives branch rel and revision r7, while "0.7-1" has no
        // '@' and is a tag.
        int at = s.indexOf('@');
        if (at < 0) return newTag(s);
        return newRevision(s.substring(0, at), s.substring(at + 1));
    }

    public boolean isTag() {
        return tag != null;
    }

    /**
     * Only the literal revision "head" moves; tags have no revision and never move.
     */
    public boolean isMoving() {
        return "head".equals(revision);
    }

    public boolean isWorking() {
        return "workspace".equals(revision);
    }

    public boolean hasTagSub() {
        return isTag() && tag.indexOf('-') >= 0;
    }

    public Version withoutTagSub() {
        // Needs hasTagSub(): cuts at the last '-', so "1.0-rc-2" gives "1.0-rc"; on a tag without
        // '-' substring throws, and on a revision tag is null.
        return newTag(tag.substring(0, tag.lastIndexOf('-')));
    }

    /**
     * Null for a tag.
     */
    public String getRevision() {
        return revision;
    }

    public Version withRevision(String revision) {
        return newRevision(branch, revision);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Revisions print as BRANCH@REVISION, the form fromString() reads back.
        return isTag() ? tag : branch + "@" + revision;
    }
}
