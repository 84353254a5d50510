package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

/**
 * UpfFile picks the type from the first header byte: 2 means SWUM.
 */
public enum UpfType {
	BASE, SWUM
}
