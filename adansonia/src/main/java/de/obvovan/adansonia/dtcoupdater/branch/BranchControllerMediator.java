/*
 * Callbacks a branch controller uses to set the DTCO labels, start the next service and reach the
 * root mediator.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

import de.obvovan.adansonia.dtcoupdater.root.RootMediator;

public interface BranchControllerMediator {
	void setDtcoSerialNumberLabelText(String text);
	void setDtcoSoftwareVersionLabelText(String text);
	void startNextService();
	RootMediator getRootMediator();
}
