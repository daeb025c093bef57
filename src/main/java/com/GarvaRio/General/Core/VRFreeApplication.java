/*
 * Sets the application type to VoiceRecFree when the base class asks for type setup.
 */
package com.GarvaRio.General.Core;

import com.PelvoVia.General.Core.CVRApplication;

public class VRFreeApplication extends CVRApplication {

    @Override
    public void setupTypeApplication() {
        setTypeApplication(TypeApplication.VoiceRecFree);
    }

}
