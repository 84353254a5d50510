package de.obvovan.adansonia.dtcoupdater.root;

import de.obvovan.adansonia.dtcoupdater.branch.BranchController;

/**
 * Callbacks from a branch to the root: detach a finished branch, show a new update counter.
 */
public interface RootMediator {

	void removeBranch(BranchController branchController);

	void setUpdateCounter(Integer counter);

}
