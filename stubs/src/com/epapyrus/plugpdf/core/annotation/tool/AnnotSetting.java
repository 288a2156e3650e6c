// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: the shared pen settings per annotation tool. Values are only stored.
package com.epapyrus.plugpdf.core.annotation.tool;

import java.util.EnumMap;
import java.util.Map;

public class AnnotSetting {
    private static AnnotSetting instance;

    private final Map<BaseAnnotTool.AnnotToolType, Integer> lineColors = new EnumMap<BaseAnnotTool.AnnotToolType, Integer>(BaseAnnotTool.AnnotToolType.class);
    private final Map<BaseAnnotTool.AnnotToolType, Float> lineWidths = new EnumMap<BaseAnnotTool.AnnotToolType, Float>(BaseAnnotTool.AnnotToolType.class);

    public static synchronized AnnotSetting instance() {
        if (instance == null) {
            instance = new AnnotSetting();
        }
        return instance;
    }

    public void setLineColor(int color, BaseAnnotTool.AnnotToolType toolType) {
        lineColors.put(toolType, color);
    }

    public void setLineWidth(float width, BaseAnnotTool.AnnotToolType toolType) {
        lineWidths.put(toolType, width);
    }
}
