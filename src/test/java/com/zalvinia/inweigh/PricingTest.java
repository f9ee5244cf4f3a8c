/*
 * Drives the weigh screen with typed weights and reads back the charges, hint and bag dimension to
 * check the pricing rules the class comment lists. Each test registers a new user and adds trips.
 * It opens the weigh screen through WeighBagTest.weigh and then calls price. price types a weight
 * and joins four texts, so one assertEquals covers the whole result.
 */
package com.zalvinia.inweigh;

import com.zalvinia.inweigh.common.CircularProgressBar;
import com.zalvinia.inweigh.view.weigh.WeighBagActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalvinia.inweigh.WeighBagTest.addTrip;
import static com.zalvinia.inweigh.WeighBagTest.newUser;
import static com.zalvinia.inweigh.WeighBagTest.passengers;
import static com.zalvinia.inweigh.Screens.post;
import static com.zalvinia.inweigh.WeighBagTest.text;
import static com.zalvinia.inweigh.WeighBagTest.typeWeight;
import static com.zalvinia.inweigh.WeighBagTest.usd;
import static com.zalvinia.inweigh.WeighBagTest.weigh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pricing rules of the weighing script, as the weigh screen runs it on a typed weight against the allowance the web
 * service gives (stubs/data allowances.tsv and excess.tsv): economy gives one check-in piece of 23 kg and one carry-on
 * of 7 kg, business two check-in pieces of 32 kg; the excess tiers are by the bag's kind and weight.
 */
@RunWith(RobolectricTestRunner.class)
public class PricingTest {

    @Before
    public void setUp() {
        Screens.setUpPhone();
    }

    /** The charges, the hint and the dimension the screen shows, "|"-separated. */
    static String price(WeighBagActivity weigh, String weight) throws Exception {
        typeWeight(weigh, weight);
        // The order is actual charges, over charges, hint, dimension. An empty dimension leaves a
        // trailing "|", as in the 12 kg carry-on case below.
        return text(weigh, R.id.tvActualCharges) + "|" + text(weigh, R.id.tvOverCharges) + "|" + text(weigh, R.id.tvUserHint)
                + "|" + text(weigh, R.id.tvBagDimension);
    }

    @Test
    public void aBagWithinItsPieceIsFreeAndOverItTheExcessTierOfItsKindAndWeightPricesIt() throws Exception {
        newUser("tiers");
        addTrip(1, "Meera Iyer");
        WeighBagActivity weigh = weigh(0, 0);
        CircularProgressBar arc = weigh.findViewById(R.id.pbWeight);

        // 20 kg is under the 23 kg economy check-in piece, so both charges are 0.00. The arc's
        // progress follows the typed weight, 20.0.
        assertEquals(usd("0.00") + "|" + usd("0.00") + "|Within your free allowance|158 cm (L+W+H)", price(weigh, "20"));
        assertEquals(20.0, arc.getProgress(), 0.001);
        assertTrue(weigh.findViewById(R.id.btnCalculate).isEnabled());
        // 27 kg passes the 23 kg piece and falls in the tier up to 32 kg, which costs 100.00.
        assertEquals(usd("0.00") + "|" + usd("100.00") + "|Excess baggage charges apply (upto 32 KG)|158 cm (L+W+H)", price(weigh, "27"));
        // 40 kg is past the 32 kg tier, so the per-kg tier applies. 255.00 matches 17 kg over the
        // piece (40 − 23) at 15.00 each.
        assertEquals(usd("0.00") + "|" + usd("255.00") + "|Excess baggage charges apply (" + usd("15.00") + " per KG)|158 cm (L+W+H)",
                price(weigh, "40"));

        // Switching the kind to carry-on changes the allowance to the 7 kg piece and the dimension
        // to the cabin size.
        weigh.findViewById(R.id.rbCarryOn).performClick();
        // 9 kg is 2 kg over the 7 kg carry-on piece and lands in the tier up to 10 kg, priced
        // 40.00.
        assertEquals(usd("0.00") + "|" + usd("40.00") + "|Excess baggage charges apply (upto 10 KG)|55 x 40 x 20 cm", price(weigh, "9"));
        // 12 kg is past the last carry-on tier. The screen prices nothing, blanks the dimension
        // and disables Calculate.
        assertEquals(usd("0.00") + "|" + usd("0.00") + "|This bag is heavier than the airline accepts|", price(weigh, "12"));
        assertFalse(weigh.findViewById(R.id.btnCalculate).isEnabled());
    }

    @Test
    public void aSecondBagOfAKindIsChargedWhereTheClassGivesOnePieceAndFreeWhereItGivesTwo() throws Exception {
        newUser("second");
        String economy = addTrip(1, "Meera Iyer");
        String business = addTrip(3, "Meera Iyer");
        for (String trip : new String[]{economy, business}) {
            // Saves one 18 kg bag straight to the server for each trip's first passenger, so the
            // screens opened next already count a bag of that kind. A success of 1 confirms each
            // save.
            assertEquals(1, post("itinerary/save_baggage", "travel_id", trip, "passenger_id", passengers(trip).get(0), "bag_weight", "18",
                    "bag_type", "2", "can_save", "2").getInt("success"));
        }

        WeighBagActivity second = weigh(0, 0);
        // With one bag saved, the new bag is numbered as the second check-in piece.
        assertEquals("Check In 2", text(second, R.id.etBaggageNumber));
        // 20 kg is under 23 kg, but the single piece is used up, so a flat extra-bag charge of
        // 60.00 applies instead of a weight excess.
        assertEquals(usd("0.00") + "|" + usd("60.00") + "|Extra bag charges apply (upto 23 KG)|158 cm (L+W+H)", price(second, "20"));

        WeighBagActivity secondInBusiness = weigh(1, 0);
        assertEquals("Check In 2", text(secondInBusiness, R.id.etBaggageNumber));
        // The trip whose class gives two pieces covers the second bag, so the same 20 kg is free.
        assertEquals(usd("0.00") + "|" + usd("0.00") + "|Within your free allowance|158 cm (L+W+H)", price(secondInBusiness, "20"));
    }
}
