/*
 * Plain record of one thermal video's duration, subject, date, location and URL.
 */
package org.dalronix.explorer;

class ThermalVideo {
    double duration;

    String subject;
    String date;
    String location;

    String url;
};
