package net.dralera.joystick;

/**
 * Define constants
 *
 */

public class Constants {

    public final static String PACKAGE_POKEFAKER = "net.dralera.joystick";

}
