package de.obvovan.adansonia.dtcoupdate.cable;

import java.util.Objects;

/**
 * An update cable, known by its COM port number.
 */
public class UpdateCableDevice {

    private final Integer comPort;

    public UpdateCableDevice(Integer comPort) {
        this.comPort = comPort;
    }

    public Integer getComPort() {
        return comPort;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the port number, so two instances for the same COM port count
        // as one cable in lists and sets.
        return o instanceof UpdateCableDevice && Objects.equals(comPort, ((UpdateCableDevice) o).comPort);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(comPort);
    }

    @Override
    public String toString() {
        // Gives the port name, e.g. "COM7" for port 7.
        return "COM" + comPort;
    }
}
