package de.obvovan.adansonia.dtcoupdater.root;

import de.obvovan.adansonia.dtcoupdater.branch.BranchController;

/**
 * Callback from a branch to the root so a finished branch can be detached.
 */
public interface RootMediator {

	void removeBranch(BranchController branchController);

}
