/*
 * Declares a view of one acquisition record as nested interfaces, with no implementation of its
 * own. The root gives the rafales, the acquisition settings, the mechanical parameters and the
 * control frame. Each IRafale in turn exposes its general settings with their gates, its sequences
 * of tirs, two imaging-zone parameter sets and its probe frame. Collections are offered as whole
 * arrays, as indexed getters, or both, with a length getter where one is declared. Apart from
 * setRepereSonde, every member is a getter.
 */
package fr.m2m.acquire.captureapi.model;

public interface IM2kData
{
    String getVersionAcquire();
    String getDateAcquis();
    IRafale[] getRafales();
    IRafale getRafales(int index);
    IAcquisition getAcquisition();
    IParametresMecanique getParametresMecanique();
    IControle getControle();
    int getNumAppareil();
    int getTypeAppareil();
    String getVersionStr();
    interface IControle
    {
        /**
         * Orientation codes run from 0 to 3 but are declared out of numeric order: THETA is 3 and
         * Y is 2, so compare them by constant name, not by position in the list.
         */
        static final int SCANNINGORIENTATION_AXE_UNDEF = 0;
        static final int SCANNINGORIENTATION_AXE_X = 1;
        static final int SCANNINGORIENTATION_AXE_THETA = 3;
        static final int SCANNINGORIENTATION_AXE_Y = 2;
        
        IReperePiece getReperePiece();
        IReperePlatine getReperePlatine();
        int getScanningOrientation();
        int getIndiceMechanicalReferenceColonne();
        int getDynamicAmplitude();
        double getOffsetCartoColonne();
        double getOffsetCartoLigne();

        interface IReperePiece
        {
            /**
             * Origin codes pair each base type with a reverse variant one above it (BORDER 0/1,
             * CENTER 2/3, CORNER 4/5); CUSTOM at 6 has no reverse partner.
             */
            static final int TYPEORIGINE_BORDER = 0;
            static final int TYPEORIGINE_BORDER_REVERSE = 1;
            static final int TYPEORIGINE_CENTER = 2;
            static final int TYPEORIGINE_CENTER_REVERSE = 3;
            static final int TYPEORIGINE_CORNER = 4;
            static final int TYPEORIGINE_CORNER_REVERSE = 5;
            static final int TYPEORIGINE_CUSTOM = 6;

            int getTypeOrigine();
            int getTypeCoord();
            double getOffsetX();
            double getOffsetY();
            double getOffsetZ();
            double getOffsetR();
            double getRayonPiece();
            boolean getReverseX();
            boolean getReverseY();
            int getCoeffYDefault();
            int getCoeffXDefault();
            double getOffsetTheta();
        }

        interface IReperePlatine
        {
            double getOffsetScanning();
            double getOffsetIncrement();
        }
    }

    interface IRafale
    {
        int getIndex();
        IParametresGeneraux getParametresGeneraux();
        IRepereSonde getRepereSonde();
        /**
         * This is the only mutator in the interface tree, so values cached from an earlier
         * getRepereSonde call can go stale after it runs.
         */
        void setRepereSonde(IRepereSonde repereSonde);
        int getIndiceMechanicalElectronicScanning();
        /**
         * The count pairs with getSequences(int), so callers can loop by index without taking the
         * whole array.
         */
        int getSequencesLength();
        ISequence getSequences(int index);
        ISequence[] getSequences();
        ITFMParam getTFMParam();
        IATFMParam getATFMParam();
        double getOffsetDisplayAscan();
        int getNbTirsTotal();
        double getProbePositionX();
        double getProbePositionY();
        double getProbePositionZ();
        /**
         * The carto offsets are also declared on IControle; they are separate getters, so code
         * must pick the level it means.
         */
        double getOffsetCartoColonne();
        double getOffsetCartoLigne();
        double getTofdTofw();
        double getTofdProbesSpacingTheorical();

        interface IParametresGeneraux
        {
            double getGainBalayage();
            double getGainNumerique();
            int getTypeReglage();
            double getTensionEmmission();
            double getLargeurPulse();
            double getRetardNumerisation();
            double getLongueurNumerisation();
            double getFrequenceNumReelle();
            boolean getModeEnveloppe();
            boolean getModeRedresse();
            IPorte[] getPortes();
            boolean getCompressionActif();
            int getTauxRedresse();
            double getHauteurCouplant();
            boolean getWaveSelectedL();

            interface IPorte
            {
                int getSynchroStart();
                int getMode();
                String getNom();
                /**
                 * Heights, starts and widths each take an echo index rather than returning an
                 * array, so a gate's echo settings are read one echo at a time.
                 */
                double getHauteurs(int echoIndex);
                double getDebuts(int echoIndex);
                double getLargeurs(int echoIndex);
                boolean getSaveAD();
                boolean getSaveAscan();
                boolean getSaveVoiesElem();
                boolean getSaveTfm();
                int getIndex();
                int getNbEcho();
                /**
                 * This is the same count-plus-index pattern as for sequences and tirs, here keyed
                 * by codeurIndex.
                 */
                int getDistanceModeHRsLength();
                boolean getDistanceModeHRs(int codeurIndex);
            }
        }

        interface ISequence
        {
            int getTirsLength();
            ITir getTirs(int index);
            ITir[] getTirs();

            interface ITir
            {
                /**
                 * Emission channels come both as a whole array and as a single int chosen by
                 * mode_emission, while reception channels add a separate count getter.
                 */
                int[] getVoieEmissions();
                int getVoieEmissions(int mode_emission);
                int[] getVoieReceptions();
                int getNbVoiesReception();
                double[] getRetardEmissions();
                double[] getRetardReceptions();
                /**
                 * The path getters form two mirrored families, L and T, each with X, Y, Z and T
                 * components plus Rebond variants, all returned as double arrays.
                 */
                double[] getPathLXRebonds();
                double[] getPathLXs();
                double[] getPathLYs();
                double[] getPathLZs();
                double[] getPathLTs();
                double[] getPathLYRebonds();
                double[] getPathLZRebonds();
                double[] getPathLTRebonds();
                double[] getPathTXRebonds();
                double[] getPathTXs();
                double[] getPathTYs();
                double[] getPathTZs();
                double[] getPathTTs();
                double[] getPathTYRebonds();
                double[] getPathTZRebonds();
                double[] getPathTTRebonds();
            }
        }

        /**
         * ITFMParam and IATFMParam declare identical members but are unrelated types, so a value
         * of one cannot be passed where the other is expected, and shared code must handle each
         * separately.
         */
        interface ITFMParam
        {
            double getZoneMaxX();
            double getZoneMinX();
            double getZoneMaxY();
            double getZoneMinY();
            int getZoneWidthPt();
            int getZoneHeightPt();
            float getAmplitudeRangeMin();
            float getAmplitudeRangeMax();
        }

        interface IATFMParam
        {
            double getZoneMaxX();
            double getZoneMinX();
            double getZoneMaxY();
            double getZoneMinY();
            int getZoneWidthPt();
            int getZoneHeightPt();
            float getAmplitudeRangeMin();
            float getAmplitudeRangeMax();
        }

        interface IRepereSonde
        {
            double getRotation();
            double getOffsetScanningRef();
            double getOffsetIncrementRef();
            double getOffsetZRef();
        }
    }

    interface IAcquisition
    {
        /**
         * getHasTrajSecondaire is declared beside getTrajSecondaire; the interface itself does not
         * say what getTrajSecondaire returns when the flag is false.
         */
        public int getTrajPrimaire();

        public int getTrajSecondaire();
        
        public boolean getHasTrajSecondaire();
        
        public int getDeviceSerial();

        public int getDeviceType();
        
        public int getDeviceNbVoies();

        public double getOffsetColonne();

        public double getOffsetLigne();
    }

    interface IParametresMecanique
    {
        /**
         * The count goes with the getCoders array below, while trajectories are reachable only
         * through the indexed getter.
         */
        int getCodersLength();
        ITrajectoire getTrajectoires(int index);
        String getRobotDescription();
        ICoder[] getCoders();

        interface ITrajectoire
        {
            String getAxe();
            double getFin();
            double getDebut();
            double getPas();
        }

        interface ICoder
        {
            String getName();
            double getResolution();
        }
    }
}
