package com.cyviro.myreferendum.util;

public class Util {
	private static final String LETRAS_DNI = "TRWAGMYFPDXBNJZSQVHLCKE";

	/**
	 * Un DNI valido tiene 8 cifras y la letra de control que les corresponde.
	 */
	public static boolean validaDNI(String dni) {
		// Spaces or a lowercase letter fail the pattern.
		if (dni == null || !dni.matches("\\d{8}[A-Z]")) {
			return false;
		}
		// The letter is LETRAS_DNI at the number mod 23. For example, 12345678 % 23 = 14, which
		// gives Z, so 12345678Z passes.
		return LETRAS_DNI.charAt(Integer.parseInt(dni.substring(0, 8)) % 23) == dni.charAt(8);
	}
}
