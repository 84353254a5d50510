/*
 * Callbacks passed to BranchUpdateService for showing device details and starting the upload
 * service.
 */
package de.obvovan.adansonia.dtcoupdater.branch;

public interface BranchControllerMediator {
    void setDtcoSerialNumberLabelText(String text);

    void setDtcoSoftwareVersionLabelText(String text);

    void startNextService();
}
