package com.ralreria.colourvue.util;

import com.ralreria.colourvue.R;

/**
 * The lens catalogue: per category an array of lens drawables and, where the grid shows names, an
 * array of names at the same positions. Each name array is at least as long as its image array,
 * because the adapters index both with one position.
 */
public class Constants {

	// 14 mm lenses
	public static final Integer[] mThumbIds = { R.drawable.lens_brown_hazel,
			R.drawable.lens_grey_light, R.drawable.lens_green_emerald,
			R.drawable.lens_blue_aqua, R.drawable.lens_violet_lilac };
	public static final String[] imageTiles = { "Hazel", "Light Grey", "Emerald",
			"Aqua", "Lilac" };

	// 17 mm lenses
	public static final Integer[] seventeenmm = { R.drawable.lens_brown_dark,
			R.drawable.lens_grey_dark, R.drawable.lens_green_olive,
			R.drawable.lens_blue_sapphire, R.drawable.lens_violet_amethyst };
	public static final String[] seventeenmmName = { "Dark Brown", "Dark Grey", "Olive",
			"Sapphire", "Amethyst" };

	public static final Integer[] coloredLensblue = { R.drawable.lens_blue_sapphire,
			R.drawable.lens_blue_aqua };
	public static final String[] blueLensName = { "Sapphire", "Aqua" };

	public static final Integer[] coloredLensgreen = { R.drawable.lens_green_emerald,
			R.drawable.lens_green_olive };
	public static final String[] greenLensName = { "Emerald", "Olive" };

	public static final Integer[] coloredLensgrey = { R.drawable.lens_grey_dark,
			R.drawable.lens_grey_light };
	public static final String[] greyLensName = { "Dark Grey", "Light Grey" };

	public static final Integer[] coloredLensbrown = { R.drawable.lens_brown_dark,
			R.drawable.lens_brown_hazel };
	public static final String[] brownLensName = { "Dark Brown", "Hazel" };

	public static final Integer[] coloredLensviolet = { R.drawable.lens_violet_amethyst,
			R.drawable.lens_violet_lilac };
	public static final String[] voiletLensName = { "Amethyst", "Lilac" };

	// one lens of each colour, for the category picker
	public static final Integer[] coloredLens = { R.drawable.lens_brown_hazel,
			R.drawable.lens_grey_light, R.drawable.lens_green_emerald,
			R.drawable.lens_blue_sapphire, R.drawable.lens_violet_amethyst };
	public static final String[] coloredLensName = { "Brown", "Grey", "Green", "Blue",
			"Violet" };

	// crazy lenses show no names
	public static final Integer[] crazyLens = { R.drawable.lens_violet_lilac,
			R.drawable.lens_green_olive };
}
