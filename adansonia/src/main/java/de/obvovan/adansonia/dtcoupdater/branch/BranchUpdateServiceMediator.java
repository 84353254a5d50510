package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResult;

/**
 * Hands the result of the last update run to the upload service; null when no device answered.
 */
public interface BranchUpdateServiceMediator {
	/**
	 * Called from the upload task's background thread, not the JavaFX thread, so an implementation
	 * must not touch the scene graph.
	 */
	UpdateResult getUpdateResult();
}
