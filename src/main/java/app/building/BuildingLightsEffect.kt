/*
 * Draws a grid of randomly coloured lit windows over a distant building and keeps their lighting
 * in step with the landscape context. On attach it creates a BuildingLights and hangs it under the
 * container's body child, or under the container itself. A fixed series of grid helpers then fills
 * its window sheet, each adding one rectangle and one room per window, before the sheet is
 * completed and update runs. Context changes re-run either the full update (moment, location and
 * colours) or only the colour pass, play state is forwarded, and detach removes and disposes the
 * lights. Since lights and sheet are lateinit, every handler other than doAttach needs a prior
 * attach.
 */
package app.building

import kotlin.math.ceil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart
import app.observable.LandscapeContextDelta

/**
 * Holds one BuildingLights child per attach; its window sheet is filled once in doAttach and never
 * refilled while attached.
 */
class BuildingLightsEffect(path: String) : LandscapePart(path) {
    private lateinit var lights: BuildingLights
    /**
     * Alias of lights.windowSheet, taken in doAttach; every fill helper writes its windows into
     * it.
     */
    private lateinit var sheet: BuildingWindowSheet

    init {
        run {
            // 1200 is repeated as a literal in updateLight for the colour transforms, so changing
            // it here does not reach those calls.
            parallaxDistance = 1200f
            setDistance(1200f)
        }
    }

    /**
     * Lays out a 4 × 3 grid of 12 windows. Each gap is derived so that one step lands the next
     * window's edge on a fixed coordinate. At vectorScale 1, hSpace = 31.2 − (16.35 + 10.55) =
     * 4.3, so columns start at 16.35, 31.2 and 46.05. vSpace = 42.25 − 32.7 = 9.55, so rows start
     * at 26.25, 42.25, 58.25 and 74.25.
     */
    private fun fillTowerWindows() {
        val baseX = vectorScale * 16.35f
        val baseY = vectorScale * 26.25f
        val width = vectorScale * 10.55f
        val height = vectorScale * 6.45f
        val rowCount = 4
        val columnCount = 3
        val hSpace: Float = vectorScale * 31.200000762939453f - (baseX + width)
        val vSpace: Float = vectorScale * 42.25f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                // Rises once per addWindow call in every helper, so one attach adds 452 to it
                // across all the fills.
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                // Size is rounded up while positions keep the fractional step. At vectorScale 1 a
                // 10.55 × 6.45 window is drawn 11 × 7, and the next column still starts 14.85
                // further on.
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            vIndex++
        }
    }

    /**
     * Places windows in touching pairs, because hSpace is added only after every second window. At
     * vectorScale 1, unitWidth is 7.575 and hSpace = 621.7 − (605.2 + 15.15) = 1.35. The first
     * row's left edges are then 605.2, 612.775, 621.7, 629.275, 638.2 and 645.775. The first block
     * has 3 rows of 6, and the method adds 38 windows in all.
     */
    private fun fillMainHallWindows() {
        var x: Float = vectorScale * 605.2f
        var y: Float = vectorScale * 53.35f
        val unitWidth: Float = vectorScale * 7.5750002861023f
        val height: Float = vectorScale * 4.599999904632568f
        val hSpace = vectorScale * 621.7f - (x + unitWidth * 2)
        // The row step is 9.55 at vectorScale 1. After the first block y has reached 53.35 + 3 ×
        // 9.55 = 82.0, which is where the second block's first row is drawn.
        val vSpace = vectorScale * 62.9f - (y + height)
        var vIndex = 0
        while (vIndex < 3) {
            var x1 = x
            for (hIndex in 0 until 6) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(unitWidth.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += unitWidth
                if ((hIndex + 1) % 2 == 0) x1 += hSpace
            }
            y += height + vSpace
            ++vIndex
        }
        // Continues below the first block; after the first row it jumps down,
        // and from the fourth row on it shifts right and keeps only two columns.
        val rowCount = 7
        // Declared var because it drops to 2 after the third row. Until then each row has two
        // pairs starting at 621.7.
        var columnCount = 4
        x = vectorScale * 621.7f
        vIndex = 0
        while (vIndex < rowCount) {
            var x1 = x
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(unitWidth.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += unitWidth
                if ((hIndex + 1) % 2 == 0) x1 += hSpace
            }
            y += height + vSpace
            // This override runs after the normal step, so rows 1 and 2 of this block land at
            // 94.85 and 104.4 at vectorScale 1. Rows 3 to 6 follow at 113.95, 123.5, 133.05 and
            // 142.6.
            if (vIndex == 0) y = vectorScale * 94.85f
            if (vIndex == 2) {
                // Takes effect from the next row, because x1 is copied from x at the start of each
                // row. 638.2 matches the left edge of the first block's third pair.
                x = vectorScale * 638.2f
                columnCount = 2
            }
            ++vIndex
        }
    }

    /**
     * Lays out 8 rows of 5 touching windows, 40 in all; with hSpace 0 the x step equals the
     * unrounded width. At vectorScale 1, vSpace = 77.05 − (69.45 + 5.58) = 2.02, giving a row step
     * of 7.6.
     */
    private fun fillWestBlockWindows() {
        val x: Float = vectorScale * 665.05f
        var y: Float = vectorScale * 69.44999694824219f
        val width: Float = vectorScale * 9.739999771118164f
        val height: Float = vectorScale * 5.579999923706055f
        val hSpace = 0.0f
        val vSpace: Float = vectorScale * 77.05f - (y + height)
        var vIndex = 0
        while (vIndex < 8) {
            var x1 = x
            for (hIndex in 0 until 5) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 6 × 3 = 18 windows. At vectorScale 1, hSpace = 765.5 − (746.8 + 13.3) = 5.4, giving
     * a column step of 18.7, and rows step by 40.95 − 29.5 = 11.45.
     */
    private fun fillEastBlockWindows() {
        val rowCount = 6
        val columnCount = 3
        var x: Float = vectorScale * 746.7999877929688f
        var y: Float = vectorScale * 29.5f
        val width: Float = vectorScale * 13.300000190734863f
        val height: Float = vectorScale * 4.599999904632568f
        val hSpace = vectorScale * 765.5f - (x + width)
        val vSpace = vectorScale * 40.95f - (y + height)
        var vIndex = 0
        while (vIndex < rowCount) {
            var x1 = x
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Uses the same 8 × 5 touching layout and 40-window count as fillWestBlockWindows. The row
     * step is 56.1 − 48.5 = 7.6 at vectorScale 1.
     */
    private fun fillCornerBlockWindows() {
        val x: Float = vectorScale * 811.4500122070312f
        var y: Float = vectorScale * 48.5f
        val width: Float = vectorScale * 11.960000038146973f
        val height: Float = vectorScale * 5.579999923706055f
        val hSpace = 0.0f
        val vSpace = vectorScale * 56.1f - (y + height)
        var vIndex = 0
        while (vIndex < 8) {
            var x1 = x
            for (hIndex in 0 until 5) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 8 × 5 touching windows, 40 in all. The row step is 56.7 − 50.15 = 6.55 at
     * vectorScale 1, leaving a 3.4 gap under each 3.15-high row.
     */
    private fun fillAnnexWindows() {
        val x: Float = vectorScale * 906.9500122070312f
        var y: Float = vectorScale * 50.150001525878906f
        val width: Float = vectorScale * 8.760000228881836f
        val height: Float = vectorScale * 3.1500000953674316f
        val hSpace = 0.0f
        val vSpace = vectorScale * 56.70000076293945f - (y + height)
        var vIndex = 0
        while (vIndex < 8) {
            var x1 = x
            for (hIndex in 0 until 5) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 6 × 4 touching windows, 24 in all, with a row step of 27.8 − 16.45 = 11.35 at
     * vectorScale 1. Size and rows match fillUpperAnnexWindows; only the left edge differs, so a
     * row change has to be made in both.
     */
    private fun fillLowerAnnexWindows() {
        val x: Float = vectorScale * 959.25f
        var y: Float = vectorScale * 16.450000762939453f
        val width: Float = vectorScale * 8.63749980926514f
        val height: Float = vectorScale * 5.449999809265137f
        val hSpace = 0.0f
        val vSpace = vectorScale * 27.8f - (y + height)
        var vIndex = 0
        while (vIndex < 6) {
            var x1 = x
            for (hIndex in 0 until 4) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Same grid as fillLowerAnnexWindows, shifted to start at 1002.8 × vectorScale, and also 24
     * windows.
     */
    private fun fillUpperAnnexWindows() {
        val x: Float = vectorScale * 1002.7999877929688f
        var y: Float = vectorScale * 16.450000762939453f
        val width: Float = vectorScale * 8.63749980926514f
        val height: Float = vectorScale * 5.449999809265137f
        val hSpace = 0.0f
        val vSpace = vectorScale * 27.8f - (y + height)
        var vIndex = 0
        while (vIndex < 6) {
            var x1 = x
            for (hIndex in 0 until 4) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 4 × 3 = 12 windows with the tower's size and spacing. At vectorScale 1, hSpace =
     * 1058.55 − (1043.7 + 10.55) = 4.3 and the row step is 73.7 − 57.7 = 16.0.
     */
    private fun fillRoofWindows() {
        val baseX: Float = vectorScale * 1043.699951171875f
        var baseY: Float = vectorScale * 57.70000076293945f
        val width: Float = vectorScale * 10.550000190734863f
        val height: Float = vectorScale * 6.449999809265137f
        val rowCount = 4
        val columnCount = 3
        val hSpace = vectorScale * 1058.550048828125f - (baseX + width)
        val vSpace = vectorScale * 73.7f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 6 × 3 = 18 windows. At vectorScale 1, hSpace = 1111.85 − (1102.55 + 6.65) = 2.65,
     * giving a column step of 9.3, and the row step is 43.15 − 29.75 = 13.4.
     */
    private fun fillPorchWindows() {
        val baseX: Float = vectorScale * 1102.550048828125f
        var baseY: Float = vectorScale * 29.75f
        val width: Float = vectorScale * 6.650000095367432f
        val height: Float = vectorScale * 5.400000095367432f
        val rowCount = 6
        val columnCount = 3
        val hSpace = vectorScale * 1111.8499755859375f - (baseX + width)
        val vSpace = vectorScale * 43.150001525878906f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 4 rows of 2 touching windows, 8 in all, with a row step of 64.5 − 55.55 = 8.95 at
     * vectorScale 1.
     */
    private fun fillBasementWindows() {
        val baseX: Float = vectorScale * 1133.199951171875f
        var baseY: Float = vectorScale * 55.54999923706055f
        val width: Float = vectorScale * 9.949999809265137f
        val height: Float = vectorScale * 4.300000190734863f
        val rowCount = 4
        val columnCount = 2
        val hSpace = 0.0f
        val vSpace = vectorScale * 64.5f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 4 × 3 = 12 touching windows. Each row is 26.3 wide and rows step by 61.8 − 52.25 =
     * 9.55 at vectorScale 1.
     */
    private fun fillGableWindows() {
        val baseX: Float = vectorScale * 62.0f
        var baseY: Float = vectorScale * 52.25f
        val width: Float = vectorScale * 8.766666221618652f
        val height: Float = vectorScale * 4.599999904632568f
        val rowCount = 4
        val columnCount = 3
        val hSpace = 0.0f
        val vSpace = vectorScale * 61.8f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 5 × 3 = 15 windows. At vectorScale 1, hSpace = 1178.25 − (1166.35 + 8.45) = 3.45,
     * giving a column step of 11.9, and the row step is 40.9 − 29.45 = 11.45.
     */
    private fun fillChimneyWindows() {
        val baseX: Float = vectorScale * 1166.3499755859375f
        var baseY: Float = vectorScale * 29.450000762939453f
        val width: Float = vectorScale * 8.449999809265137f
        val height: Float = vectorScale * 4.599999904632568f
        val rowCount = 5
        val columnCount = 3
        val hSpace = vectorScale * 1178.25f - (baseX + width)
        val vSpace = vectorScale * 40.900001525878906f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 4 rows of 2 touching windows, 8 in all, with a row step of 71.55 − 64.3 = 7.25 at
     * vectorScale 1.
     */
    private fun fillAtticWindows() {
        val baseX: Float = vectorScale * 94.25f
        var baseY: Float = vectorScale * 64.30000305175781f
        val width: Float = vectorScale * 7.400000095367432f
        val height: Float = vectorScale * 3.950000047683716f
        val rowCount = 4
        val columnCount = 2
        val hSpace = 0.0f
        val vSpace = vectorScale * 71.55000305175781f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 6 × 3 = 18 windows. At vectorScale 1, hSpace = 143.75 − (131.4 + 8.75) = 3.6,
     * giving a column step of 12.35, and the row step is 29.6 − 15.25 = 14.35.
     */
    private fun fillWingWindows() {
        val baseX: Float = vectorScale * 131.39999389648438f
        var baseY: Float = vectorScale * 15.25f
        val width: Float = vectorScale * 8.75f
        val height: Float = vectorScale * 5.800000190734863f
        val rowCount = 6
        val columnCount = 3
        val hSpace = vectorScale * 143.75f - (baseX + width)
        val vSpace = vectorScale * 29.600000381469727f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 5 × 3 = 15 touching windows, with a row step of 52.4 − 42.85 = 9.55 at vectorScale
     * 1.
     */
    private fun fillStoreyWindows() {
        val baseX: Float = vectorScale * 171.89999389648438f
        var baseY: Float = vectorScale * 42.849998474121094f
        val width: Float = vectorScale * 8.783333778381348f
        val height: Float = vectorScale * 4.599999904632568f
        val rowCount = 5
        val columnCount = 3
        val hSpace = 0.0f
        val vSpace = vectorScale * 52.400001525878906f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Adds the largest set: 16 rows of 5 touching windows, 80 in all. At vectorScale 1 the row
     * step is 34.15 − 28.15 = 6.0, so the last row starts at 118.15.
     */
    private fun fillTallWindows() {
        val baseX: Float = vectorScale * 292.3500061035156f
        var baseY: Float = vectorScale * 28.149999618530273f
        val width: Float = vectorScale * 7.25f
        val height: Float = vectorScale * 3.2999999523162842f
        val rowCount = 16
        val columnCount = 5
        val hSpace = 0.0f
        val vSpace = vectorScale * 34.150001525878906f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 7 × 3 = 21 touching windows, with a row step of 37.6 − 28.5 = 9.1 at vectorScale 1.
     */
    private fun fillShopWindows() {
        val baseX: Float = vectorScale * 432.8999938964844f
        var baseY: Float = vectorScale * 28.5f
        val width: Float = vectorScale * 8.766666221618652f
        val height: Float = vectorScale * 4.599999904632568f
        val rowCount = 7
        val columnCount = 3
        val hSpace = 0.0f
        val vSpace = vectorScale * 37.599998474121094f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 4 × 3 = 12 touching windows, with a row step of 53.15 − 45.55 = 7.6 at vectorScale
     * 1.
     */
    private fun fillStairWindows() {
        val baseX: Float = vectorScale * 472.95001220703125f
        var baseY: Float = vectorScale * 45.54999923706055f
        val width: Float = vectorScale * 8.316666603088379f
        val height: Float = vectorScale * 5.579999923706055f
        val rowCount = 4
        val columnCount = 3
        val hSpace = 0.0f
        val vSpace = vectorScale * 53.150001525878906f - (baseY + height)
        var vIndex = 0
        var y = baseY
        while (vIndex < rowCount) {
            var x = baseX
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x += width + hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Lays out 3 rows of 4 windows as two pairs, 12 in all. At vectorScale 1, hSpace = 589.15 −
     * (572.65 + 15.15) = 1.35, so the left edges are 572.65, 580.225, 589.15 and 596.725. The row
     * step is 58.4 − 48.9 = 9.5.
     */
    private fun fillCentreWindows() {
        val rowCount = 3
        val columnCount = 4
        var x: Float = vectorScale * 572.6500244140625f
        var y: Float = vectorScale * 48.900001525878906f
        val width: Float = vectorScale * 7.575f
        val height: Float = vectorScale * 4.550000190734863f
        val hSpace = vectorScale * 589.1500244140625f - (x + width * 2)
        val vSpace = (vectorScale * 58.400001525878906f) - (y + height)
        var vIndex = 0
        while (vIndex < rowCount) {
            var x1 = x
            for (hIndex in 0 until columnCount) {
                sheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                sheet.addWindow(color, x1, y, ceil(width.toDouble()).toFloat(), ceil(height.toDouble()).toFloat())
                x1 += width
                // Unlike the modulo test in fillMainHallWindows, this equality adds the gap only
                // once per row.
                if ((hIndex + 1) == 2) x1 += hSpace
            }
            y += height + vSpace
            ++vIndex
        }
    }

    /**
     * Sets moment and location info on lights before the colour pass, so that pass works with
     * current values. It runs on attach and on full or moment changes.
     */
    private fun update() {
        lights.moment = context.moment
        lights.locationInfo = context.getLocation().info
        updateLight()
    }

    private fun updateLight() {
        // The colour target falls back to the whole container when there is no body_mc child.
        // snow_mc gets its own snow transform only when body_mc exists. doAttach looks up body
        // rather than body_mc, and the two lookups are independent.
        var target: DisplayObject = container
        val body = container.getChildByNameOrNull("body_mc")
        if (body != null) {
            target = body
            val snow = container.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                setDistanceColorTransform(snow, 1200f, "snow")
            }
        }
        setDistanceColorTransform(target, 1200f)
        // The array is taken from the current stage, filled by the context for distance 1200 and
        // light, then handed to lights within the same call.
        val colorTransform = Stage.getCurrent().v
        context.fillColorArray(colorTransform, 1200f, "light")
        lights.updateAirColorTransform(colorTransform)
    }

    override fun doAttach() {
        // A new BuildingLights is built on every attach and disposed in doDetach.
        lights = BuildingLights(467)
        sheet = lights.windowSheet
        lights.name = "Ozerki"

        // If a body child exists, lights are added under it, else under the container; the cast
        // throws if that child is not a DisplayObjectContainer.
        var target = container.getChildByNameOrNull("body")
        if (target == null) {
            target = container
        }
        (target as DisplayObjectContainer).addChild(lights)

        // The fill order fixes the order of addWindow calls on the sheet. The fills add 452
        // windows, then complete is called once before update applies moment, location and
        // colours.
        fillTowerWindows()

        fillGableWindows()
        fillAtticWindows()
        fillWingWindows()
        fillStoreyWindows()
        fillTallWindows()
        fillShopWindows()
        fillStairWindows()
        fillCentreWindows()

        fillMainHallWindows()
        fillWestBlockWindows()
        fillEastBlockWindows()
        fillCornerBlockWindows()

        fillAnnexWindows()
        fillLowerAnnexWindows()
        fillUpperAnnexWindows()
        fillRoofWindows()
        fillPorchWindows()
        fillBasementWindows()
        fillChimneyWindows()
        sheet.complete()
        update()
    }

    override fun doDetach() {
        // Lights must still have a parent, otherwise this throws IllegalStateException before any
        // removal or dispose.
        val parent = lights.parent ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(lights)
        // Disposal comes only after removal from the display tree. The field keeps the disposed
        // object until the next attach replaces it.
        lights.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A null momentDelta counts as no moment change. A full update takes precedence over a
        // light-only one, and any other delta leaves the lights untouched.
        if (delta.all || (delta.momentDelta?.moment ?: false)) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        // Forwarded straight to lights, so like the other handlers it needs doAttach to have run.
        lights.setPlay(play)
    }

    companion object {
    }
}
