/*
 * Draws a satellite view from the parser's GSV data: a bar chart of signal strength in the upper
 * half and a polar sky plot in the lower half. The constructor starts a java.util.Timer that calls
 * repaint() every 2500 ms after a first delay of 2500 ms, so paint() re-reads
 * Nmea0183Parser.getGsvData() on each pass instead of keeping any copy. Entries 1 to 4 of that
 * array are read as parallel per-satellite arrays of labels, elevations, azimuths and signal
 * values, all indexed by the same position. stopRepaint() ends the timer thread.
 */
package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.location.nmea.Nmea0183Parser;
import com.dalvivik.midp.gui.colors.ColorUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws satellite data based on information
 * from the Nmea0183Parser.
 */
public class NmeaCanvas extends Canvas {
    /**
     * Measured in paint() to place labels and to decide whether a bar is tall enough to hold its
     * value.
     */
    Font _smallFont;
    Timer _timer;

    public NmeaCanvas(boolean isFullscreen) {
        setFullScreenMode(isFullscreen);
        _smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);

        _timer = new Timer();
        _timer.schedule(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 2500L, 2500L);
    }

    protected void paint(Graphics g) {
        Object[] gsvData = Nmea0183Parser.getGsvData();
        String[] seenSatellites = (String[]) gsvData[1];

        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipY = g.getClipY();
        int clipX = g.getClipX();

        g.setColor(ColorUtil.COLOR_WHITE);
        // Clears the clip area first, since each timer-driven repaint redraws everything.
        g.fillRect(clipX, clipY, clipWidth, clipHeight);

        if (seenSatellites == null || seenSatellites.length == 0) {
            g.setColor(ColorUtil.COLOR_BLACK);
            Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(mediumFont);

            // The two lines' baselines sit one font height apart around the vertical middle: a
            // height of 320 and a font height of 16 put them at 152 and 168.
            g.drawString("No data", clipWidth / 2, (clipHeight - mediumFont.getHeight()) / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("available", clipWidth / 2, (clipHeight + mediumFont.getHeight()) / 2, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            int seenSatellitesCount = seenSatellites.length;
            int padding = 1;
            // Splits the width into equal columns with one pixel of padding between them. A width
            // of 240, clipX 0 and eight satellites give (239 / 8) - 1 = 28 pixels per bar, with
            // bars starting every 29 pixels. The empty check above keeps the count from being zero
            // here.
            int graphWidth = (clipWidth - clipX - padding) / seenSatellitesCount - padding;

            int[] satelliteElevation = (int[]) gsvData[2];
            int[] satelliteAzimuth = (int[]) gsvData[3];
            int[] satelliteSignal = (int[]) gsvData[4];

            for (int x = 0; x < seenSatellitesCount; x++) {
                // Bar bottoms sit one small-font height above the vertical middle, which leaves
                // room for the satellite label drawn on the middle line.
                int baseline = (clipHeight - clipY) / 2 - _smallFont.getHeight();
                // The signal is divided by 100 and doubled, and one is added so that a zero signal
                // still shows a one-pixel bar: a baseline of 146 and a signal of 25 give 146 *
                // 0.25 * 2 + 1 = 74.
                int graphHeight = (int) (baseline * (((double) satelliteSignal[x]) / 100) * 2) + 1;

                g.setColor(ColorUtil.COLOR_LIGHT_BLUE);
                g.fillRect((clipX + padding) + x * (graphWidth + padding),
                        clipY + baseline - graphHeight,
                        graphWidth, graphHeight);
                g.setColor(ColorUtil.COLOR_BLACK);
                g.drawString(seenSatellites[x],
                        (clipX + padding) + (x * (graphWidth + padding)) + (graphWidth / 2),
                        (clipHeight - clipY) / 2,
                        Graphics.HCENTER | Graphics.BASELINE);

                // The value is drawn in white inside the bar only when the bar is taller than the
                // text plus two pixels.
                if (graphHeight > _smallFont.getHeight() + 2) {
                    g.setColor(ColorUtil.COLOR_WHITE);
                    g.drawString(String.valueOf(satelliteSignal[x]),
                            (clipX + padding) + (x * (graphWidth + padding)) + (graphWidth / 2),
                            (baseline + clipY) - 1,
                            Graphics.HCENTER | Graphics.BASELINE);
                }
            }

            g.setColor(ColorUtil.COLOR_LIGHT_BLUE);

            // The compass diameter is the smaller of the width and half the height, less two
            // pixels: a 240 by 320 screen gives 158.
            int compassSize = (clipWidth < (clipHeight / 2)) ? clipWidth : clipHeight / 2;
            compassSize -= 2;
            g.drawArc((clipX + padding) + (clipWidth - compassSize) / 2,
                    (clipY + padding) + (clipHeight / 2) + ((clipHeight / 2) - compassSize),
                    compassSize, compassSize, 0, 360);
            // The inner ring has half the diameter and is shifted a quarter diameter, so both
            // rings share one centre.
            g.drawArc((clipX + padding) + (clipWidth - (compassSize / 2)) / 2,
                    (clipY + padding) + (clipHeight / 2) + ((clipHeight / 2) - compassSize) + (compassSize / 4),
                    compassSize / 2, compassSize / 2, 0, 360);

            int orbitX = (clipX + padding) + (clipWidth / 2);
            int orbitY = (clipY + padding) + (clipHeight / 2) + clipHeight / 4;
            for (int x = 0; x < seenSatellitesCount; x++) {
                // Maps elevation to distance from the centre: 90 degrees lands at the centre and 0
                // on the outer ring. With a diameter of 158, 45 degrees gives 39.
                int distance = (int) (((double) compassSize / 2) - ((double) satelliteElevation[x] / 90) * ((double) compassSize / 2));
                
                g.setColor(ColorUtil.COLOR_LIGHT_BLUE);
                // Labels of satellites with a positive signal are black, and the others stay light
                // blue.
                if(satelliteSignal[x] > 0) {
                    g.setColor(ColorUtil.COLOR_BLACK);
                }

                // Subtracting 90 from the azimuth puts 0 degrees at the top and 90 at the right,
                // because screen y grows downward.
                g.drawString(
                        seenSatellites[x],
                        (int) (orbitX + (distance * Math.cos(Math.toRadians(satelliteAzimuth[x] - 90)))),
                        (int) (orbitY + (_smallFont.getHeight() / 2) + (distance * Math.sin(Math.toRadians(satelliteAzimuth[x] - 90)))),
                        Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    public void stopRepaint() {
        // A cancelled java.util.Timer cannot be rescheduled, so this canvas no longer refreshes
        // itself after this call.
        _timer.cancel();
    }
}
