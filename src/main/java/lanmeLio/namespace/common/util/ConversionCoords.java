/*
 * Converts coordinates between geographic longitude and latitude in degrees and several planar or
 * spatial forms, each based on an Elipsoide that derives its minor axis, eccentricities and polar
 * radius from a semi-major axis and a flattening. The geo2utm variants project to UTM easting and
 * northing, and Utm2geo goes back; distanciaProj and dist2gra build on these. geotri and trigeo
 * convert to and from Earth-centred Cartesian coordinates. The two datum shifts chain geotri, a
 * scale-rotation-translation step and trigeo between the shared ED50 and WGS84 ellipsoids. PIGbsls
 * iterates a geodesic solution between two points, and the Mercator methods project either on the
 * ellipsoid in metres or on a sphere in degrees.
 */
package lanmeLio.namespace.common.util;

import static java.lang.Math.*;

public class ConversionCoords {
    /**
     * Used only by the spherical Mercator pair, which keep both input and output angles in
     * degrees.
     */
    private static final double DEGREES_PER_RADIAN = 180 / Math.PI;
    private static final byte hemisferio = 1;
    //el modelo del geoide y su aplanamiento
    private static Elipsoide WGS84 = new Elipsoide(6378137, 0.0033528106647474805);
    private static Elipsoide ED50 = new Elipsoide(6378388, 0.003367003367003367);
    /**
     * Equals 1e-10 and is the radian tolerance on the change in longitude difference between two
     * passes of PIGbsls.
     */
    private static final double DEFAULT_THRESHOLD = Math.pow(10, -10);


    /**
     * The private constructor leaves outside code with only the static members.
     */
    private ConversionCoords(){}

    /**
     * Projects against a caller-chosen zone rather than the zone of lon: the central meridian is
     * 6·huso_force − 183 degrees, so zone 30 gives −3° and zone 31 gives 3°. Returns {easting,
     * northing} in the ellipsoid's length unit, metres for the two ellipsoids held here, after
     * clamping lon to ±180 and lat to ±90.
     */
    public static double[] geo2utm(double lon, double lat, Elipsoide geoide, int huso_force) { //grados
        double kp = 0.9996;
        // valor de ka en la literatura
        double ka = geoide.getSe2();
        // valor de k en la literatura
        double k = geoide.getC();
        if (lon > 180)
            lon = 180;
        if (lon < -180)
            lon = -180;
        if (lat > 90)
            lat = 90;
        if (lat < -90)
            lat = -90;
        // radianes
        double lon1 = lon*Math.PI/180.0;
        double lat1 = lat*Math.PI/180.0;
        // el valor de lambda0 para el huso indicado
        double lambda0 = (6.0*huso_force-183.0)*Math.PI/180.0;
        // "b" en la literatura
        double lambda = lon1-lambda0;
        // valor de "l" en la literatura
        double l = Math.log((1+Math.cos(lat1)*Math.sin(lambda))/(1-Math.cos(lat1)*Math.sin(lambda)))/2;
        // valor de "z" en la literatura
        double z = Math.atan(Math.tan(lat1)/Math.cos(lambda))-lat1;
        // valor de "k6" en la literatura
        double k6 = kp*k/Math.sqrt((1+ka*Math.pow(Math.cos(lat1),2.0)));
        // coeficiete de proyeccion
        double a3 = ka*Math.pow(l,2.0)*Math.pow(Math.cos(lat1),2.0)/2;
        double a5 = Math.sin(2*lat1)*Math.pow(Math.cos(lat1),2.0);
        double a7 = Math.sin(2*lat1)/2+lat1;
        double a9 = (3*a7+a5)/4;
        double a11 = (5*a9+a5*Math.pow(Math.cos(lat1),2.0))/3;
        double o = 3.0/4.0*ka;
        // hacia el norte
        double e = k6*z*(1+a3)+kp*k*(lat1-o*a7+Math.pow(o,2)*(5.0/3.0)*a9-Math.pow(o,3)*(35.0/27.0)*a11);
        //al este
        double f = k6*l*(1+a3/3);
        //kp = 0,9996 escala
        double north = e;
        // The 500000 false easting keeps eastings positive across a zone, and a southern latitude
        // adds a 10,000,000 false northing, so a raw northing of −1,105,000 becomes 8,895,000.
        double est = f+500000.0;
        if (lat <0)
            north +=10000000.0;
        return new double[] {est,north};
    }

    /**
     * Same projection, but the zone comes from the longitude: for lon −3.7, −3.7/6 + 31 = 30.38,
     * which floors to zone 30, whose central meridian is −3°. The zone is returned as a third
     * element, as a double.
     */
    private static double[] geo2utm(double lon, double lat ,Elipsoide geoide) { //grados
        double kp = 0.9996;
        // valor de ka en la literatura
        double ka = geoide.getSe2();
        // valor de k en la literatura
        double k = geoide.getC();
        if (lon > 180)
            lon = 180;
        if (lon < -180)
            lon = -180;
        if (lat > 90)
            lat = 90;
        if (lat < -90)
            lat = -90;
        // radianes
        double lon1 = lon*Math.PI/180.0;
        double lat1 = lat*Math.PI/180.0;
        // huso UTM de la longitud
        double hous= Math.floor(lon / 6.0 +31);
        // el valor de lambda0
        double lambda0 = (6.0*hous-183.0)*Math.PI/180.0;
        // "b" en la literatura
        double lambda = lon1-lambda0;
        // valor de "l" en la literatura
        double l = Math.log((1+Math.cos(lat1)*Math.sin(lambda))/(1-Math.cos(lat1)*Math.sin(lambda)))/2;
        // valor de "z" en la literatura
        double z = Math.atan(Math.tan(lat1)/Math.cos(lambda))-lat1;
        // valor de "k6" en la literatura
        double k6 = kp*k/Math.sqrt((1+ka*Math.pow(Math.cos(lat1),2.0)));
        // coeficiete de proyeccion
        double a3 = ka*Math.pow(l,2.0)*Math.pow(Math.cos(lat1),2.0)/2;
        double a5 = Math.sin(2*lat1)*Math.pow(Math.cos(lat1),2.0);
        double a7 = Math.sin(2*lat1)/2+lat1;
        double a9 = (3*a7+a5)/4;
        double a11 = (5*a9+a5*Math.pow(Math.cos(lat1),2.0))/3;
        double o = 3.0/4.0*ka;
        // hacia el norte
        double e = k6*z*(1+a3)+kp*k*(lat1-o*a7+Math.pow(o,2)*(5.0/3.0)*a9-Math.pow(o,3)*(35.0/27.0)*a11);
        //al este
        double f = k6*l*(1+a3/3);
        //kp = 0,9996 escala
        double north = e;
        double est = f+500000.0;
        if (lat <0)
            north +=10000000.0;
        return new double[] {est,north,hous};
    }
    /**
     * Instance wrapper that only delegates to the static Utm2geo; dist2gra calls it.
     */
    private double[] utm2geo(double x, double y, double huso, Elipsoide geoide){
        return Utm2geo(x,y,huso,geoide);
    }
    /**
     * Inverse UTM from easting x, northing y and zone huso, returning {z, lam0·180/π} in degrees.
     * mu divides the northing by a fixed constant to give an angle in radians that later terms
     * correct, and xlat removes the 500000 false easting and divides by k6. y is used exactly as
     * given.
     */
    private static double[] Utm2geo(double x, double y, double huso, Elipsoide geoide){
        // valor de ka en la literatura
        double ka = geoide.getSe2();
        // valor de k en la literatura
        double k = geoide.getC();
        // valor de "mu" en la literatura
        double mu = (y/6.3636512449104E06);
        // otro valor de "k6" en la literatura, coeficiente de proyeccion
        double k6 =  (0.9996 * k)/sqrt(1 + ka * pow(cos(mu) ,2));
        // valor de "xlat"
        double xlat = (x-500000.0)/k6;
        // coeficiete de proyeccion
        double a5 =sin(2* mu)*pow(cos(mu) ,2);
        double a7 =mu+sin(2* mu)/2;
        double a9 =(3*a7+a5)/4;
        double a11 =(5*a9+a5* pow(cos(mu) ,2))/3;
        double o = (3.0/4.0)*ka;

        // This lat is a radian offset rather than a final latitude: vy below adds it, scaled by 1
        // − a3, to mu.
        double lat = (y-(0.9996 * k) * (mu-o*a7+(5.0/3.0)*pow( o ,2)*a9- pow(o ,3)*(35.0/27.0)*a11))/k6;

        double a3 =ka*pow(xlat ,2)*pow(cos(mu),2)/2;

        // valor de y
        double vy = lat *(1-a3)+mu;
        // valor de "l"
        double l = atan((pow(Math.E ,xlat*(1-a3/3))-pow(Math.E ,-xlat*(1-a3/3)))/2 /cos(vy));

        double lon = atan(cos(l)*tan(vy));

        // valor de "z"
        double z = l*180/PI + (6 *huso-183);

        double lVel = lon-mu;

        // Corrects mu by a polynomial in lVel = lon − mu; the result is converted to degrees for
        // the second output.
        double lam0 = mu+(1+ka*pow(cos(mu) ,2)-ka*1.5*sin(mu)*cos(mu)*lVel)*lVel;

        return new double[] {z, lam0*180/PI};
    }

    /**
     * Projects each point into the zone of its own longitude with the three-argument geo2utm and
     * returns the Euclidean distance between the two easting/northing pairs, in the ellipsoid's
     * length unit.
     */
    public static double distanciaProj(double lonA, double latA, double lonB, double latB, Elipsoide geoide){
        double[] cText = geo2utm(lonA,latA,geoide);
        double x = cText[0];
        double y = cText[1];
        cText = geo2utm(lonB,latB,geoide);
        double x2 = cText[0];
        double y2 = cText[1];
        return Math.sqrt(Math.pow((x2-x), 2) + Math.pow((y2-y), 2));
    }

    /**
     * Shifts the projected point dist units east, converts back with the zone recomputed from lon,
     * and returns the absolute longitude difference in degrees. For example, 1000 metres near the
     * equator spans about 0.009°.
     */
    public double dist2gra(double lon, double lat, double dist, Elipsoide geoide){
        double[] cText = new double[2];
        double[] coords = geo2utm(lon,lat,geoide);
        cText[0] = coords[0]+dist;
        cText[1] = coords[1];
        double e = Math.floor(lon / 6.0 + 31);
        double[] l = utm2geo(cText[0], cText[1], e, geoide);
        return Math.abs(lon-l[0]);
    }

    /**
     * Geodetic to geocentric with height h fixed at 0. N is the prime-vertical radius from radios,
     * and the Z factor (b²/a²)·N equals (1 − e²)·N. At lon 0 and lat 0 the result is {a, 0, 0}.
     */
    private static double[] geotri(double lon, double lat, Elipsoide geoide){
        double[] radios = geoide.radios(lat);
        double nphi = radios[1];
        double h = 0;
        lon = lon * Math.PI / 180.0;
        lat = lat * Math.PI / 180.0;
        double x = (nphi + h) * cos(lat) * cos(lon);
        double y = (nphi + h) * cos(lat) * sin(lon);
        double z = (Math.pow(geoide.getB(), 2) / Math.pow(geoide.getA(), 2) * nphi + h) * sin(lat);
        return new double[]{x,y,z};
    }

    /**
     * Inverse of geotri: p is the distance from the polar axis and tita a parametric angle, from
     * which latitude follows in one closed-form step using e'²·b·sin³ and e²·a·cos³. Returns {lon,
     * lat} in degrees plus height h in the ellipsoid's unit.
     */
    private static double[] trigeo(double x, double y, double z, Elipsoide geoide){
        double p = Math.sqrt((Math.pow(x, 2)) + (Math.pow(y, 2)));
        double tita = atan((geoide.getA() * z) / (geoide.getB() * p));
        double lat = atan((z + geoide.getSe2() * geoide.getB() * Math.pow(sin(tita), 3)) / (p - (geoide.getPe2() * geoide.getA()) * Math.pow(cos(tita), 3))) * 180 / PI;
        double lat1;
        // The cond chain sets the quadrant of atan(y/x) so that longitude can cover ±180°: x = −1,
        // y = 1 gives −π/4 + π = 135°, and x = −1, y = −1 gives −(π − π/4) = −135°. x = 0 yields
        // 0, −90° or 90° by the sign of y. The lat1 to lat4 variables hold these longitudes in
        // radians.
        double cond1 = ((x > 0) ? 1 : 0);
        if (cond1 !=0) {
            lat1 = atan(y / x);
        }
        else {
            lat1 = 0;
        }
        double cond2 = ((x < 0) ? 1 : 0) & ((y > 0) ? 1 : 0);
        double lat2 = (cond2!=0)?atan(y / x) + PI:lat1;
        double cond3 = ((x < 0) ? 1 : 0) & ((y < 0) ? 1 : 0);
        double lat3 = (cond3!=0)?-(PI - atan(y / x)):lat2;
        double cond4 = ((x == 0) ? 1 : 0) & ((y == 0) ? 1 : 0);
        double lat4;
        if (cond4!=0){
            lat4 = 0;
        }
        else{
            double cond5 = ((x == 0) ? 1 : 0) & ((y < 0) ? 1 : 0);
            if (cond5!=0){
                lat4 = -PI/2;
            }
            else{
                double cond6 = ((x == 0) ? 1 : 0) & ((y > 0) ? 1 : 0);
                lat4 = (cond6!=0)?PI/2:lat3;
            }
        }

        double lon = lat4 * 180 / PI;
        double nphi = geoide.radios(lat)[1];
        // The height above the ellipsoid is p / cos φ − N, with φ converted back from degrees.
        double h = p / cos(lat * PI / 180) - nphi;
        return new double[]{lon,lat,h};
    }

    /**
     * ED50 to WGS84: builds geocentric coordinates on ED50 with zero height, applies scale 1 +
     * escala, three small rotations and translations dx, dy and dz in metres, then converts back
     * to geodetic on WGS84 as {lon, lat, h}.
     */
    public static double[] transEd50Wgs84(double lon, double lat){
        Elipsoide ed50 = getED50();
        Elipsoide wgs84 = getWGS84();
        double escala = 0.00001757;
        double[] geotri = geotri(lon,lat,ed50);
        double X = geotri[0];
        double Y = geotri[1];
        double Z = geotri[2];
        // rotaciones en radianes
        double ksi = 6.981317007977318e-07;
        double eta = 1.910165903571572e-06;
        double omega = 2.385283311058917e-06;
        double dx = -181.5; //en metros
        double dy = -90.3;
        double dz = -187.2;

        // The rotations are linearised: each axis gains the other two axes times a small angle,
        // which holds because angles this small in radians give sin ≈ angle and cos ≈ 1. The scale
        // term alone moves X = 4,800,000 m by about 84.3 m.
        double new_x = X + (X * escala + dx + (-eta * Y + -omega * Z));
        double new_y = Y + (Y * escala + dy + (eta * X + ksi * Z));
        double new_z = Z + (escala * Z + dz + (omega * X + -ksi * Y));

        return trigeo(new_x,new_y,new_z,wgs84);
    }

    /**
     * Mirror of transEd50Wgs84 with the signs of scale, translations and rotations negated, going
     * from WGS84 to ED50.
     */
    public static double[] transWgs84Ed50( double lon,  double lat){
        Elipsoide ed50 = getED50();
        Elipsoide wgs84 = getWGS84();
        double escala = -0.00001757;

        double[] geotri = geotri(lon , lat ,wgs84);
        double X = geotri[0];
        double Y = geotri[1];
        double Z = geotri[2];

        // rotaciones en radianes
        double ksi = 6.981317007977318e-07;
        double eta = 1.910165903571572e-06;
        double omega = 2.385283311058917e-06;

        double dx = 181.5;   //en metros
        double dy = 90.3;
        double dz = 187.2 ;

        double new_x = X + (X * escala + dx + (eta * Y + omega * Z));
        double new_y = Y + (Y * escala + dy + (-eta * X + -ksi * Z));
        double new_z = Z + (escala * Z + dz + (-omega * X + ksi * Y));

        return trigeo(new_x, new_y, new_z, ed50);
    }

    /**
     * Public entry that only delegates to PIGbsls and passes on its exception.
     */
    public static double[] PIGbsl(double lonA, double latA, double lonB, double latB, Elipsoide geoide) throws Exception{
        return PIGbsls(lonA,latA,lonB,latB,geoide);
    }

    /**
     * Refines the longitude difference lonDiff for up to 100 passes, until two passes differ by no
     * more than DEFAULT_THRESHOLD.
     */
    private static double[] PIGbsls(double lonA, double latA, double lonB, double latB, Elipsoide geoide) throws Exception {
        // los ceros exactos se sustituyen por 1e-7 antes de pasar a radianes
        double lon1 = (lonA == 0 ? 1e-7 : lonA) * Math.PI / 180;
        double lat1 = (latA == 0 ? 1e-7 : latA) * Math.PI / 180;
        double lon2 = (lonB == 0 ? 1e-7 : lonB) * Math.PI / 180;
        double lat2 = (latB == 0 ? 1e-7 : latB) * Math.PI / 180;
        double a = geoide.getA();
        double b = geoide.getB();
        double e2 = geoide.getPe2();
        // e⁴, the factor of the C term of the longitude series below
        double f = Math.pow(e2, 2);
        double Le2 = geoide.getSe();
        // U1 and U2 are reduced latitudes, atan((b/a)·tan φ).
        double U1 = Math.atan((b/a) * Math.tan(lat1));
        double U2 = Math.atan((b/a) * Math.tan(lat2));
        // lonC stays fixed as the geographic longitude difference: each pass sets the next
        // estimate to lonC ± (B + C), not to the previous estimate plus a correction.
        double lonC = lon2 - lon1;
        double sumU = (U1 + U2)/2;
        double difU = (U1 - U2)/2;
        double lonDiff = lonC;

        for (int iterations = 0; iterations < 100; iterations++){
            double Aux = lonDiff/2;
            double ec1 = Math.cos(difU) / (Math.sin(sumU) * Math.tan(Aux));
            double ec2 = Math.sin(difU) / (Math.cos(sumU) * Math.tan(Aux));
            double omega = atan(ec1) + atan(ec2);
            double teta = atan(ec2) - atan(ec1) + Math.PI;
            // Brings omega and teta into the open range (0, 2π); for example, −0.5 becomes 2π −
            // 0.5 ≈ 5.783.
            while (omega <= 0)
                omega = omega + 2*Math.PI;
            while (omega >= 2*Math.PI)
                omega = omega - 2*Math.PI;
            while (teta <= 0)
                teta = teta + 2*Math.PI;
            while (teta >= 2*Math.PI)
                teta = teta - 2*Math.PI;
            double Tita = Math.atan(Math.tan(U1) / Math.cos(omega));
            double Alfa = Math.acos( (Math.sin(U1) ) / (Math.sin(Tita)) );
            // Sigma is the angular distance on the auxiliary sphere, from the spherical law of
            // cosines with the current lonDiff.
            double Sigma = Math.acos(  (Math.sin(U1) * Math.sin(U2)) + ( Math.cos(U1) * Math.cos(U2) * Math.cos(lonDiff)) );

            double A = ((Math.pow(Math.cos(Alfa),2)) * e2) / 16;
            double B = (Math.sin(Alfa) * e2 * Sigma * ( ((e2/8)+0.5) -   A));
            double C = (Math.sin(Alfa) * f) * (Math.pow(Math.cos(Alfa),2) * Math.sin(Sigma) * Math.cos( (2*Tita) +Sigma)) / 16;
            double nextLonDiff;
            // For an eastward difference, B + C is added; otherwise it is subtracted.
            if (lonC > 0){
                nextLonDiff=lonC+B+C;
            } else{
                nextLonDiff= lonC-(B + C);
            }
            if (Math.abs(lonDiff - nextLonDiff) <=DEFAULT_THRESHOLD){
                // On convergence, lonB is reused to hold teta + π reduced below 2π, so the
                // returned array is {omega, lonB, Dist} with both angles in radians.
                lonB = teta + Math.PI;
                if ((lonB >= 2* Math.PI))
                    lonB -= 2* Math.PI;

                // U1, A, B and C are reused here: U1 becomes e'·cos(Alfa), and A, B and C become
                // the series coefficients of Dist = b·(Aσ − B·sinσ·cos(2Tita + σ) −
                // C·sin2σ·cos(4Tita + 2σ)).
                U1 = Le2*Math.cos(Alfa);

                A = (Math.pow(U1,2)/4) - (3*Math.pow(U1,4)/64) + 1;
                B = (Math.pow(U1,2)/4) - (Math.pow(U1,4)/16);
                C = Math.pow(U1,4)/128;
                double Dist = A*b*Sigma - B * b * Math.sin(Sigma) *Math.cos(2*Tita + Sigma) - C *b *Math.sin(2*Sigma)*Math.cos(4*Tita+2*Sigma);
                return new double[]{omega, lonB, Dist};
            }
            lonDiff = nextLonDiff;
        }
        // failure to converge
        final double MAX_DIFF_GIS = 0.0000000001;
        if ((Math.abs(lonA - lonB) <= MAX_DIFF_GIS) && (Math.abs(latA - latB) <= MAX_DIFF_GIS)) {
            return new double[]{0f,0f,0f};
        }
        else if ( ( Math.abs(latA) <= MAX_DIFF_GIS ) && ( Math.abs(latB) <= MAX_DIFF_GIS ) ) {
            return new double[]{0f,Math.PI,Math.abs(lonA - lonB) * geoide.getA()};
        }
        else{
            throw new Exception("No distance oould be calculated");
        }
    }
    /**
     * Ellipsoidal Mercator in metres: x = a·λ and y = (a/2)·ln(((1 + sinφ)/(1 − sinφ))·((1 −
     * e·sinφ)/(1 + e·sinφ))^e), with e = √e². At φ = ±90° the log diverges.
     */
    public static double[] geo2mercator(double lon, double lat, Elipsoide geoide){
        double a = geoide.getA();
        double semiejex = a;
        double e2 = geoide.getPe2();
        lon = lon*Math.PI/180;
        lat = lat*Math.PI/180;
        double x = semiejex * lon;
        double y = (semiejex /2) * Math.log( ((1+(Math.sin(lat)))/(1-(Math.sin(lat)))) * Math.pow( ((1-Math.sqrt(e2)* Math.sin(lat)) / (1+(Math.sqrt(e2)*Math.sin(lat)))),Math.sqrt(e2)));

        return new double[]{x,y};
    }

    /**
     * Spherical Mercator kept in degrees, with X passed through unchanged: Y = 45 gives sin =
     * 0.7071, ln(1.7071/0.2929)·0.5 = 0.8814 rad, which is about 50.50.
     */
    public static double[] newgeo2mercator(double X, double Y){
        double latRad = Y / DEGREES_PER_RADIAN;
        Y = Math.log((1 + Math.sin(latRad)) / (1 - Math.sin(latRad))) * 0.5 * DEGREES_PER_RADIAN;
        return new double[]{X,Y};
    }

    /**
     * Inverse of newgeo2mercator: Y = 50.50 gives 0.8814 rad, exp = 2.4142 and atan·2 − π/2 =
     * 0.7854 rad, which is 45.
     */
    public static double[] newmercator2geo(double X, double Y){
        Y = (Math.atan(Math.exp(Y / DEGREES_PER_RADIAN)) * 2 - Math.PI / 2) * DEGREES_PER_RADIAN;
        return new double[]{X,Y};
    }

    public static ConversionCoords.Elipsoide getED50(){
        return ED50;
    }
    public static ConversionCoords.Elipsoide getWGS84(){
        return WGS84;
    }

    /**
     * Immutable ellipsoid whose constructor derives every other parameter from the semi-major axis
     * a and the flattening f, with b = a·(1 − f).
     */
    public static class Elipsoide{
        private final double semiMajorAxis;
        private final double semiMinorAxis;
        private final double flattening;
        private final double firstEccentricity;
        private final double secondEccentricity;
        private final double firstEccentricitySquared;
        private final double secondEccentricitySquared;
        private final double polarRadiusOfCurvature;
        public Elipsoide(double semiMajorAxis, double flattening) {
            this.semiMajorAxis = semiMajorAxis;
            this.flattening = flattening;
            this.semiMinorAxis = this.semiMajorAxis * (1 - flattening);
            // e² = (a² − b²)/a² and e'² = (a² − b²)/b²; the polar radius of curvature below is
            // a²/b.
            this.firstEccentricity = Math.sqrt((Math.pow(semiMajorAxis, 2) -Math.pow(semiMinorAxis, 2)) / Math.pow(semiMajorAxis, 2));
            this.secondEccentricity = Math.sqrt((Math.pow(semiMajorAxis, 2) -Math.pow(semiMinorAxis, 2)) / Math.pow(semiMinorAxis, 2));
            this.firstEccentricitySquared = Math.pow(firstEccentricity, 2);
            this.secondEccentricitySquared = Math.pow(secondEccentricity, 2);
            this.polarRadiusOfCurvature = Math.pow(semiMajorAxis, 2) / semiMinorAxis;
        }

        /**
         * Takes latitude in degrees. With W = 1 − e²·sin²φ it returns {M = a(1 − e²)/W^1.5, N =
         * a/√W, R = √(M·N)}; at the equator W = 1, so N = a and M = a(1 − e²).
         */
        public double[] radios (double lat ) {
            double aux = 1 -  this.firstEccentricitySquared * Math.pow(  Math.sin( lat * Math.PI / 180  ) , 2);
            double m = this.semiMajorAxis * (1 - firstEccentricitySquared) / Math.pow(aux,1.5) ;//radio de curvatura meridiana
            double n = this.semiMajorAxis / Math.sqrt(aux);//radio de curvatura del primer vertical
            double r = Math.sqrt(m * n);//radio de curvatura medio
            return  new double[]{m,n,r};
        }

        public double getA() {
            return semiMajorAxis;
        }

        public double getB() {
            return semiMinorAxis;
        }

        public double getF() {
            return flattening;
        }

        public double getPe() {
            return firstEccentricity;
        }

        public double getPe2() {
            return firstEccentricitySquared;
        }

        public double getSe() {
            return secondEccentricity;
        }

        public double getSe2() {
            return secondEccentricitySquared;
        }

        public double getC() {
            return polarRadiusOfCurvature;
        }
    }

}
