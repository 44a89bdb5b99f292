package com.seltanex.gui;

import java.util.List;

import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/** Spinner models used by the console's screens. */
public class SpinnerModels
{
	/** A list model whose list can be replaced (setList) while it is shown. */
	public static class ListModel extends SpinnerListModel
	{
		public ListModel(List<?> values)
		{
			super(values);
		}
	}

	/**
	 * Integer values that may not go below the current value of another spinner's model (e.g. an end
	 * year never before the start year); InlineSpinnerUI steps down only to that value.
	 */
	public static class LaterNumbers extends SpinnerNumberModel
	{
		/**
		 * The spinner model whose current value is this model's lower bound.
		 */
		public final SpinnerModel minimumModel;

		public LaterNumbers(int value, SpinnerModel minimumModel, int maximum, int stepSize)
		{
			// The minimum passed here is null, so the model sets no lower bound of its own; the
			// floor is read from minimumModel each time the spinner steps down.
			super(Integer.valueOf(value), null, Integer.valueOf(maximum), Integer.valueOf(stepSize));
			this.minimumModel = minimumModel;
		}
	}
}
