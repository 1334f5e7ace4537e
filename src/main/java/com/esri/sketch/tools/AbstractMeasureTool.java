/*
 * Lets a measuring tool control the scene's laser-line effect while it is active. On activation it
 * saves whether the effect unit was on, then applies a shared on/off preference and the inactive
 * line factor. On deactivation it clears the line and puts back the saved state. The preference is
 * static, so toggling it in one tool carries over to every subclass and to later activations. The
 * tool options expose a sub-toolbar row, a separator and a toggle bound to that preference.
 */
package com.esri.sketch.tools;

import com.esri.sketch.I18N;
import com.procedural.ceui.tools.AbstractSnappingTool;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;

public abstract class AbstractMeasureTool extends AbstractSnappingTool {

	
	public static final String LASERLINES_TOGGLE_TOOL_OPTION_ID = "laserlinesToggle";

	/**
	 * Static and initially true, so the choice is shared by all measure tools and outlives any
	 * single activation.
	 */
	private static boolean laserLinesEnabled = true;
	
	/**
	 * Snapshot for this instance only, taken in activate and written back in deactivate.
	 */
	private boolean laserLinesEnabledBefore;
	
	protected static final float LASER_LINE_INACTIVE = 0.6f; 

	private static final String MEASURE_SUB_TOOLBAR_ID = "toolbar:com.esri.sketch.tools.tooloptionsSubToolbar";
	
	@Override
	public void activate() {
		super.activate();
		
		C3DLaserLinesEffectUnit u = getLaserLineUnit();
		if (u != null) {
			// Read before the shared preference overwrites it, otherwise the earlier state would
			// be lost.
			laserLinesEnabledBefore = u.isEnabled();
			u.setEnabled(laserLinesEnabled);
			u.setLaserLineFactor(LASER_LINE_INACTIVE);
		}
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		C3DLaserLinesEffectUnit u = getLaserLineUnit();
		if (u != null) {
			// Null points and a negative last value drop the current line before the saved enabled
			// state is put back.
			u.setLaserLine(c3dctx, null, 0.0f, null , 0.0f, null, -1.0f);
			u.setEnabled(laserLinesEnabledBefore);
		}
	}
	
	@Override
	public void exit() {
		super.exit();
		// Passes null to updateLaserLine, then redraws so the scene matches.
		updateLaserLine(null);
		redrawScene(td);
	}
	
	protected void setLaserLineFactor(final float factor) {
		C3DLaserLinesEffectUnit u = getLaserLineUnit();
		if (u != null) {
			u.setLaserLineFactor(factor);
		}
	}
	
	protected boolean isLaserLinesEnabled() {
		return laserLinesEnabled;
	}
	
	protected void setLaserLinesEnabled(boolean laserLinesEnabled) {
		// The preference is stored even when no effect unit exists; only the unit update and
		// redraw depend on it.
		AbstractMeasureTool.laserLinesEnabled = laserLinesEnabled;
		C3DLaserLinesEffectUnit u = getLaserLineUnit();
		if (u != null) {
			u.setEnabled(laserLinesEnabled);
			redrawScene(td);
		}
	}

	@Override
	public List<IToolOptionRow> getToolOptions() {
		final List<IToolOptionRow> result = new ArrayList<>();
		
		result.add(new ToolOptionRow() {
			@Override
			public Type getType() {
				return Type.TOOLBAR;
			}
			public String getToolbarId() {
				return MEASURE_SUB_TOOLBAR_ID;
			}
		});
		
		result.add(getSeparatorToolOption());
		
		// The toggle reads and writes the shared static preference, so its state matches every
		// other measure tool.
		result.add(new ToolOptionRow(I18N.SHOW_LASERLINES.value(),null,LASERLINES_TOGGLE_TOOL_OPTION_ID) {
			@Override
			public Type getType() {
				return Type.TOGGLE;
			}

			@Override
			public boolean getToggleValue() {
				return isLaserLinesEnabled();
			}

			@Override
			protected void setToggleValueImpl(boolean newValue) {
				setLaserLinesEnabled(newValue);
			}			
		});
		return result;
	}

	
}
