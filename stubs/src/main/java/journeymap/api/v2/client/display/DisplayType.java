// Stand-in for JourneyMap's DisplayType: the kinds of overlay a plugin shows.
package journeymap.api.v2.client.display;

public enum DisplayType {
    Marker,
    Polygon
}
