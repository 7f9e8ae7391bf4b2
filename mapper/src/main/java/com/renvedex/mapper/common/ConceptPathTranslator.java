/*
 * Turns a backslash-separated concept path into a path of the same shape in which each segment is
 * replaced by a four-character code. translatePath splits the input and passes each segment to
 * generateFourCharTerm, which hashes it through MapperUtils, weights the hex digits with
 * sourceCharMap and spells the resulting number in base 66 with targetCharMap. The constructor
 * fills both maps once, and after that they are only read. main translates its first argument and
 * logs the result.
 */
package com.renvedex.mapper.common;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ConceptPathTranslator {

	/**
	 * The digit '0' weighs 10 rather than 0, so every hex digit adds to the sum.
	 */
	private Map<Character, Integer> sourceCharMap = new HashMap<Character, Integer>();

	/**
	 * Its 66 keys, 0 to 65, match the base used in generateFourCharTerm.
	 */
	private Map<Integer, Character> targetCharMap = new HashMap<Integer, Character>();

	private static final Logger LOGGER = Logger.getLogger(ConceptPathTranslator.class);

	public ConceptPathTranslator() {
		this.constructSourceCharMap();
		this.constructTargetCharMap();
	}

	/**
	 * Only args[0] is read, and any exception is logged rather than thrown on.
	 */
	public static void main(String[] args) {
		try {
			ConceptPathTranslator translator = new ConceptPathTranslator();
			if(args != null && args.length > 0) {
				LOGGER.info(new StringBuilder("Concept Path supplied: ").append(args[0]).toString());
				String translatedPath = translator.translatePath(args[0]);
				LOGGER.info(new StringBuilder("Translated Concept Path: ").append(translatedPath).toString());
			} else {
				LOGGER.error("Concept Path needs to be supplied as a parameter..");
			}
		} catch (Exception e){
			LOGGER.error(e);
		}
	}

	/**
	 * StringTokenizer treats runs of backslashes as one separator and drops empty segments, so
	 * "\a\\b\" and "a\b" give the same result. An empty input returns "", and a null input throws
	 * NullPointerException at length().
	 */
	public String translatePath(String conceptPath) throws Exception {
		String translatedPath = "";
		if(conceptPath.length() > 0) {
			StringTokenizer st = new StringTokenizer(conceptPath,"\\");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				LOGGER.debug(new StringBuilder("Token: ").append(token).toString());
				String fourCharTerm = this.generateFourCharTerm(token);
				translatedPath = new StringBuilder(translatedPath).append("\\").append(fourCharTerm).toString();
			}
			// The trailing backslash is added once after the loop, so an input of only backslashes
			// yields "\".
			translatedPath = new StringBuilder(translatedPath).append("\\").toString();
			return translatedPath;
		} else {
			return translatedPath;
		}
	}

	// Hashes the token, folds the hex digits into a number and writes it as four base-66 characters
	private String generateFourCharTerm(String token) throws Exception {
		String fourCharTerm = "";
		int tokenVal = 0;
		double aggVal = 0;

		// Upper-casing is needed because sourceCharMap only has keys 'A' to 'F'; lower-case hex
		// letters would fall to the default weight 16.
		String encryptStr = MapperUtils.byteArrayToHexString(MapperUtils.computeHash(token)).toUpperCase();
		LOGGER.debug(new StringBuilder("encryptStr: ").append(encryptStr).toString());

		for(int index=0; index<encryptStr.length(); index++) {
			char ch = encryptStr.charAt(index);
			int charVal = 16;
			if(this.sourceCharMap.containsKey(ch)) {
				charVal = this.sourceCharMap.get(ch);
			}
			// Each digit adds weight squared times position squared, worked out in double. For
			// example, "A0" gives 11*11*1*1 + 10*10*2*2 = 121 + 400 = 521.
			double calcVal = (double) charVal * charVal * (index+1) * (index+1);
			LOGGER.debug(new StringBuilder("charVal: ").append(charVal).toString());
			LOGGER.debug(new StringBuilder("calcVal: ").append(calcVal).toString());
			aggVal = aggVal + calcVal;
		}
		LOGGER.debug(new StringBuilder("aggVal: ").append(aggVal).toString());

		// Continuing the example, 521/10 rounds to 52. Math.round returns a long, which the cast
		// narrows to int.
		tokenVal = (int) Math.round(aggVal/10);
		LOGGER.debug(new StringBuilder("tokenVal: ").append(tokenVal).toString());

		// These split tokenVal into base-66 digits, least significant first. For example, 5000 =
		// 75*66+50 and 75 = 1*66+9 and 1 = 0*66+1, giving digits 0, 1, 9 and 50 and the term
		// "ABJy".
		int firstDiv = tokenVal/66;
		int firstMod = tokenVal%66;

		int secondDiv = firstDiv/66;
		int secondMod = firstDiv%66;

		int thirdDiv = secondDiv/66;
		int thirdMod = secondDiv%66;

		LOGGER.debug(new StringBuilder("firstMod: ").append(firstMod).toString());
		LOGGER.debug(new StringBuilder("firstDiv: ").append(firstDiv).toString());
		LOGGER.debug(new StringBuilder("secondMod: ").append(secondMod).toString());
		LOGGER.debug(new StringBuilder("secondDiv: ").append(secondDiv).toString());
		LOGGER.debug(new StringBuilder("thirdMod: ").append(thirdMod).toString());
		LOGGER.debug(new StringBuilder("thirdDiv: ").append(thirdDiv).toString());

		Character firstChr = '*';
		Character secondChr = '*';
		Character thirdChr = '*';
		Character fourthChr = '*';

		// For a non-negative tokenVal every remainder lies in 0 to 65, so these lookups succeed.
		if(this.targetCharMap.containsKey(firstMod)) {
			fourthChr = this.targetCharMap.get(firstMod);
		}

		// A zero quotient makes every higher digit zero, so padding with 'A' gives what the
		// general branch would.
		if(firstDiv == 0) {
			thirdChr = targetCharMap.get(0);
			secondChr = targetCharMap.get(0);
			firstChr = targetCharMap.get(0);
		} else {
			if(this.targetCharMap.containsKey(secondMod)) {
				thirdChr = this.targetCharMap.get(secondMod);
			}
			if(secondDiv == 0) {
				secondChr = targetCharMap.get(0);
				firstChr = targetCharMap.get(0);
			} else {
				if(this.targetCharMap.containsKey(thirdMod)) {
					secondChr = this.targetCharMap.get(thirdMod);
				}
				// thirdDiv is used whole rather than modulo 66, so a tokenVal of 66^4 = 18,974,736
				// or more leaves the first character as '*'.
				if(this.targetCharMap.containsKey(thirdDiv)) {
					firstChr = this.targetCharMap.get(thirdDiv);
				}
			}
		}
		fourCharTerm = new StringBuilder(firstChr.toString()).append(secondChr.toString()).append(thirdChr.toString()).append(fourthChr.toString()).toString();
		return fourCharTerm;
	}

	private void constructSourceCharMap() {
		this.sourceCharMap.put('1', 1);
		this.sourceCharMap.put('2', 2);
		this.sourceCharMap.put('3', 3);
		this.sourceCharMap.put('4', 4);
		this.sourceCharMap.put('5', 5);
		this.sourceCharMap.put('6', 6);
		this.sourceCharMap.put('7', 7);
		this.sourceCharMap.put('8', 8);
		this.sourceCharMap.put('9', 9);
		this.sourceCharMap.put('0', 10);
		this.sourceCharMap.put('A', 11);
		this.sourceCharMap.put('B', 12);
		this.sourceCharMap.put('C', 13);
		this.sourceCharMap.put('D', 14);
		this.sourceCharMap.put('E', 15);
		this.sourceCharMap.put('F', 16);
	}

	private void constructTargetCharMap() {
		// The entries run A to Z, a to z, 1 to 9, 0, then four symbols; changing any entry changes
		// every code that uses that digit.
		this.targetCharMap.put(0, 'A');
		this.targetCharMap.put(1, 'B');
		this.targetCharMap.put(2, 'C');
		this.targetCharMap.put(3, 'D');
		this.targetCharMap.put(4, 'E');
		this.targetCharMap.put(5, 'F');
		this.targetCharMap.put(6, 'G');
		this.targetCharMap.put(7, 'H');
		this.targetCharMap.put(8, 'I');
		this.targetCharMap.put(9, 'J');
		
		this.targetCharMap.put(10, 'K');
		this.targetCharMap.put(11, 'L');
		this.targetCharMap.put(12, 'M');
		this.targetCharMap.put(13, 'N');
		this.targetCharMap.put(14, 'O');
		this.targetCharMap.put(15, 'P');
		this.targetCharMap.put(16, 'Q');
		this.targetCharMap.put(17, 'R');
		this.targetCharMap.put(18, 'S');
		this.targetCharMap.put(19, 'T');
		
		this.targetCharMap.put(20, 'U');
		this.targetCharMap.put(21, 'V');
		this.targetCharMap.put(22, 'W');
		this.targetCharMap.put(23, 'X');
		this.targetCharMap.put(24, 'Y');
		this.targetCharMap.put(25, 'Z');
		this.targetCharMap.put(26, 'a');
		this.targetCharMap.put(27, 'b');
		this.targetCharMap.put(28, 'c');
		this.targetCharMap.put(29, 'd');
		
		this.targetCharMap.put(30, 'e');
		this.targetCharMap.put(31, 'f');
		this.targetCharMap.put(32, 'g');
		this.targetCharMap.put(33, 'h');
		this.targetCharMap.put(34, 'i');
		this.targetCharMap.put(35, 'j');
		this.targetCharMap.put(36, 'k');
		this.targetCharMap.put(37, 'l');
		this.targetCharMap.put(38, 'm');
		this.targetCharMap.put(39, 'n');
		
		this.targetCharMap.put(40, 'o');
		this.targetCharMap.put(41, 'p');
		this.targetCharMap.put(42, 'q');
		this.targetCharMap.put(43, 'r');
		this.targetCharMap.put(44, 's');
		this.targetCharMap.put(45, 't');
		this.targetCharMap.put(46, 'u');
		this.targetCharMap.put(47, 'v');
		this.targetCharMap.put(48, 'w');
		this.targetCharMap.put(49, 'x');
		
		this.targetCharMap.put(50, 'y');
		this.targetCharMap.put(51, 'z');
		this.targetCharMap.put(52, '1');
		this.targetCharMap.put(53, '2');
		this.targetCharMap.put(54, '3');
		this.targetCharMap.put(55, '4');
		this.targetCharMap.put(56, '5');
		this.targetCharMap.put(57, '6');
		this.targetCharMap.put(58, '7');
		this.targetCharMap.put(59, '8');
		
		this.targetCharMap.put(60, '9');
		this.targetCharMap.put(61, '0');
		this.targetCharMap.put(62, '~');
		this.targetCharMap.put(63, '@');
		this.targetCharMap.put(64, '^');
		this.targetCharMap.put(65, '#');
	}
}
