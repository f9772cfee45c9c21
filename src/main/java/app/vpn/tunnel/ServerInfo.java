/*
 * Immutable description of one server. recommended marks a server the service flags, and it is
 * false when the list omits the flag.
 */
package app.vpn.tunnel;

public final class ServerInfo {
    public final String id;
    public final String name;
    public final String location;
    public final boolean recommended;

    public ServerInfo(String id, String name, String location, boolean recommended) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.recommended = recommended;
    }
}
