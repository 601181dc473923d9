package fr.m2m.hal;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.FiberConnection;
import fr.m2m.hal.platform.IFiberConnection;
import fr.m2m.hal.platform.IPlatformUiHelper;
import fr.m2m.hal.platform.PantherPlatformConnection;
import fr.m2m.hal.platform.PantherPlatformFrameService;
import fr.m2m.hal.platform.PlatformPanther;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

/**
 * Builds the platform on desktop hosts only. A named system mutex arbitrates hardware access
 * between processes. A process that cannot take it is switched to emulation.
 */
public class CaptureHALPlatformDesktopBuilder implements IPlatformBuilder 
{
    // nom de mutex pour protéger l'accès au platine au niveau HW
    private static final String HAL_MUTEX_NAME = "CAP_HAL_PANTHER_MUTEX";

    /**
     * PANTHER tries USB, then fiber. PANTHER_EMU goes straight to simulation. AUTO tries hardware
     * first, then simulation. Throws RuntimeException when nothing connects.
     */
    @Override
    public IPlatform createPlatform(File halRoot, File tmpRootRealSystem, File tmpRootPCEmu, EnumPlatform enumPlatform, EnumMuxUS muxUS, Optional<IPlatformUiHelper> uiHelperOpt) 
    {
        // The handle is either handed to PlatformPanther or released and closed in finally, never
        // both. It is released when enumPlatform ended as PANTHER_EMU or no platform was created.
        WinNT.HANDLE mutex = null;
        boolean emulationPlatform = false; 
        boolean mutexHandedOn = false;
        try
        {
            // This early return still passes through finally, so leaveCreation is sent without a
            // preceding entryCreation.
            if (!HwIdentification.get().getPlatform().isDesktop())
                return null;
            
            // essai d'ouverture d'un mutex existant
            mutex = Kernel32.INSTANCE.OpenMutex(WinNT.SYNCHRONIZE, false, HAL_MUTEX_NAME);
            // A null handle means no mutex exists yet. It is then created with initialOwner true,
            // so this thread owns it without waiting.
            if  (mutex == null)
            {
                // pas de mutex existant - on essai de créer le mutex
                mutex = Kernel32.INSTANCE.CreateMutex(null, true, HAL_MUTEX_NAME);

                if  (mutex == null)
                    throw new HALException("Failed to create mutex !");
            }
            else
            {
                // mutex existant
                // on tente de l'entrer sans attendre
                int mutexWaitReturn = Kernel32.INSTANCE.WaitForSingleObject(mutex, 0);
                // The zero timeout means this never blocks. 0 and 128 (an owner that ended
                // without releasing it) mean ownership was taken. 258 is treated as not owned and
                // forces emulation, overriding the caller's request.
                switch (mutexWaitReturn)
                {
                    case 0: // WAIT_OBJECT_0
                    case 128: // WAIT_ABANDONED
                        // mutex aquis, on ne peut pas dire si un autre HAL/detecteur
                        // accère au platine
                    break;

                    case 258: // WAIT_TIMEOUT
                        // mutex non aquis
                        // -> on choisis directement le mode émulé pour le HAL/détecteur
                        enumPlatform = EnumPlatform.PANTHER_EMU;
                    break;

                    default:
                        // dans tout autre cas, on processe en erreur
                        throw new HALException("Failed to lock mutex! Error code:"+mutexWaitReturn);
                }
            }

            // initialisation du type de platine : 
            // -> detection automatique ou force platine virtuelle
            PantherPlatformConnection connection = new PantherPlatformConnection(halRoot);
            boolean connected=false;
            boolean emulation = false;
            boolean fiber = false;
            if (enumPlatform == EnumPlatform.PANTHER || enumPlatform == EnumPlatform.AUTO) 
            {
                connected=connection.connectUSB();
                emulation=false;
                if (connected)
                    fiber = false; //USB connection
                else 
                {
                    //need services from pantherProtocol to get fiber configuration of physical panther
                    try
                    {
                        List<IFiberConnection> fiberConnections =  connection.loadFiberConnection();
                        // With no stored fiber configuration, one connection is built from the
                        // default addresses and port, so a fiber attempt is always made.
                        if (fiberConnections.isEmpty())
                        {
                            //fiber connections remains empty : no connection set, 
                            //so try with default connection
                            fiberConnections = Collections.singletonList(
                                    new FiberConnection(
                                        connection.getDefaultLocalAddress(),
                                        connection.getDefaultDeviceAddress(), 
                                        connection.getDefaultDevicePort()));
                        }
                        connected=connection.connectFiber(fiberConnections);
                        if (connected)
                        {
                            emulation=false;
                            fiber = true;
                        }
                    } 
                    catch (IOException ex)
                    {
                        // Wrapped as unchecked so the checked exception can leave through finally.
                        // The UI still gets leaveCreation.
                        throw new RuntimeException(ex);
                    }
                }
            }

            // This runs for an explicit emulation request, or for AUTO when neither USB nor fiber
            // connected. A failed PANTHER request skips it and ends in the exception below.
            if ((enumPlatform == EnumPlatform.PANTHER_EMU || enumPlatform == EnumPlatform.AUTO) && !connected)
            {
                // MUX_AUTO must be resolved here, because getDeviceTypes has no case for it and
                // would throw.
                muxUS = (muxUS == EnumMuxUS.MUX_AUTO) ? HwIdentification.get().getMuxUS() : muxUS; 
                connected = connection.connectSimu(getDeviceTypes(muxUS));
                emulation = true;
                fiber = false;
            }
            emulationPlatform =emulation;
            if (!connected)
                throw new RuntimeException("No Panther Device Found");
            
            //notify ui
            final EnumPlatform enumPlatformFinal=  emulationPlatform ? EnumPlatform.PANTHER_EMU:EnumPlatform.PANTHER;

            // entryCreation is reached only once a connection exists.
            uiHelperOpt.ifPresent(h -> h.entryCreation(enumPlatformFinal));

            // détermination du multiplexeur à partir des types des cartes connectées
            muxUS = getMux(IntStream.range(0, connection.getModuleCount()).map(connection::getDeviceType).toArray());

            // retour de la platform créé
            PlatformPanther platform = new PlatformPanther(connection, halRoot, tmpRootPCEmu, muxUS, emulation, fiber,
                                        // le mutex est systématiquement transmis, 
                                        // sauf si le HAL force la platforme en mode émulation
                                       enumPlatform == EnumPlatform.PANTHER_EMU ? null : mutex);
            mutexHandedOn = enumPlatform != EnumPlatform.PANTHER_EMU;
            return platform;
        }
        finally
        {
            // le mutex est libéré et fermé s'il n'a pas été transmis à une platine créée
            if  (!mutexHandedOn)
            {
                Kernel32.INSTANCE.ReleaseMutex(mutex);
                Kernel32.INSTANCE.CloseHandle(mutex);
            }

            //notify ui
            final EnumPlatform enumPlatformFinal=  emulationPlatform ? EnumPlatform.PANTHER_EMU:EnumPlatform.PANTHER;
            // leaveCreation runs on every exit, including exceptions. If the failure came before
            // emulationPlatform was set, the UI receives PANTHER.
            uiHelperOpt.ifPresent(h -> h.leaveCreation(enumPlatformFinal));
        }

    }

    @Override
    public IPlatformFrameServices createPlatformForReviewOnly(EnumPlatform enumPlatform) 
    {
        switch(enumPlatform)
        {
            case PANTHER:
            case PANTHER_EMU:
                return new PantherPlatformFrameService();
                
            default:
                // Only Panther platforms have a review-only frame service. Any other value gives
                // null.
                return null;
        }
    }
    
    /**
     * Gives the card types that simulation presents for a multiplexer. This is the inverse of
     * getMux: MUX_64x256 gives {4, 4}, which getMux turns back into MUX_64x256.
     */
    private static int[] getDeviceTypes(EnumMuxUS mux)
    {
        switch(mux)
        {
            case MUX_128x128:
                return new int[] {2};
                
            case MUX_128x256:
                return new int[] {5, 5};
                
            case MUX_16x64:
                return new int[] {3};
                
            case MUX_32x128:
                return new int[] {4};
                
            case MUX_64x128:
                return new int[] {5};
                
            case MUX_64x256:
                return new int[] {4, 4};
                
            case MUX_256x256:
                return new int[] {2, 2};
                
            case MUX_64x64:
                return new int[] {1};
                
            default:
                throw new UnsupportedOperationException();
                
        }
    }
    
    /**
     * Derives the multiplexer from the connected card types and replaces the caller's muxUS. A
     * single card maps by its type, 1 to 5. Two cards must share type 2, 4 or 5; for example, {5,
     * 5} gives MUX_128x256. Mixed pairs, zero cards or more than two cards throw.
     */
    private static EnumMuxUS getMux(int[] deviceTypes)
    {
        if (deviceTypes.length==1)
        {
            switch(deviceTypes[0])
            {
                case 1:
                    return EnumMuxUS.MUX_64x64;
               
                case 2:
                    return EnumMuxUS.MUX_128x128;
                    
                case 3: 
                    return EnumMuxUS.MUX_16x64;
                    
                case 4:
                    return EnumMuxUS.MUX_32x128;
                    
                case 5:
                    return EnumMuxUS.MUX_64x128;
                    
                default:
                    throw new UnsupportedOperationException();
            }
        }
        else if (deviceTypes.length==2 && deviceTypes[0]==deviceTypes[1])
        {
            switch(deviceTypes[0])
            {
                case 2:
                    return EnumMuxUS.MUX_256x256;
                    
                case 4:
                    return EnumMuxUS.MUX_64x256;
                    
                case 5:
                    return EnumMuxUS.MUX_128x256;
                    
                default:
                    throw new UnsupportedOperationException();
            }
        }
        else
            throw new UnsupportedOperationException();
    }
}
