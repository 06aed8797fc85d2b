package org.dalronix.explorer;

import org.dalronix.explorer.math.Vector3f;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place and viewing direction saved by the user (personal) or shipped as an asset (system), with
 * an icon and a message. The angles are the vertical orientation angles in radians: azimuth,
 * pitch and roll.
 */
public class Geotag {

    /**
     * Geotags farther than this many metres from the current location are not shown.
     */
    private static final float SPOT_RADIUS = 100;

    private long timestamp;
    private float latitude, longitude;
    private float azimuth, pitch, roll;
    // A tag is the user's own unless GeotagTools loads it from the assets: MainActivity.saveGeotag
    // makes one with the constructor alone.
    private boolean personal = true;
    // 0 none, 1 star, 2 heart
    private int icon;
    private String message = "";

    public Geotag(long timestamp, float latitude, float longitude, float azimuth, float pitch, float roll) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    /**
     * The unit viewing direction for the vertical orientation angles, in a right-handed frame
     * with x down, y west and z north, in which ThermalImageView projects geotags. Azimuth turns
     * clockwise from north and a negative pitch looks up; roll turns the camera about its own
     * axis and leaves the direction unchanged. Azimuth π/2 and pitch 0 look east: (0, -1, 0).
     */
    public static Vector3f getDirection(float roll, float pitch, float azimuth) {
        float cosPitch = (float) Math.cos(pitch);
        return new Vector3f((float) Math.sin(pitch),
                -cosPitch * (float) Math.sin(azimuth),
                cosPitch * (float) Math.cos(azimuth));
    }

    public static float getSpotRadius() {
        return SPOT_RADIUS;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public Vector3f getDirectionVertical() {
        return getDirection(roll, pitch, azimuth);
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The keys are the ones GeotagTools reads back. Whether a tag is personal is not stored: it
     * follows from where the file is loaded from.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", timestamp);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            obj.put("azimuth", azimuth);
            obj.put("pitch", pitch);
            obj.put("roll", roll);
            obj.put("icon", icon);
            obj.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

}
