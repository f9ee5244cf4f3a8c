/*
 * Prices one bag against the baggage allowance of a trip. WeighBagActivity evaluates this file in
 * Rhino and calls the global function
 *
 *   invoke(config, weight, count, bagType, unitType)
 *
 *   config    the itinerary/baggage_info reply:
 *             {data: {currency_code, weight_type, bag_unit_type, allowance: [], carryonallowance: [], excess: []}}
 *   weight    weight of the bag, in the unit of the allowance (bag_unit_type)
 *   count     bags of this kind already saved; this bag is number count + 1
 *   bagType   1 carry-on, 2 check-in
 *   unitType  1 kilograms, 2 pounds
 *
 * allowance (check-in) and carryonallowance (carry-on) hold one entry per free or prepaid piece:
 *   {id, type, bag_no, weight, price, dimension}
 *   bag_no    1 for the first bag of the kind, 2 for the second, ... (entries without it are taken in order)
 *   weight    heaviest weight the piece may have
 *   price     charge for the piece itself (0 for a free piece)
 *   dimension size limit shown to the user (optional)
 * excess holds the charges for a bag heavier than its piece, or for a bag beyond the pieces:
 *   {id, type, bag_type, min_weight, max_weight, price, per_unit}
 *   bag_type  1 or 2 when the entry is for one kind only (optional)
 *   the entry applies to a bag heavier than min_weight and up to max_weight (-1: no upper limit)
 *   per_unit  1: price is charged per unit over the allowance; 0: price is charged once
 * weight_type 2 asks for every entry used to price the bag in weight_ids.
 *
 * Returns a JSON string:
 *   {save_enable, hint, weight_type, start, end, weight_ids, version}
 *   start  the piece: {price, weight, dimension, id, type}, or 0 when no piece covers the bag
 *   end    the excess: {price, weight, dimension, originalCost, id, type}, or 0 when the bag is within its piece
 */

var VERSION = "1.0.0";

function toNumber(value, fallback) {
    var n = Number(value);
    return (value === null || value === undefined || value === "" || isNaN(n)) ? fallback : n;
}

function toMoney(value) {
    return Math.round(toNumber(value, 0) * 100) / 100;
}

function toList(value) {
    var list = [];
    if (value && typeof value.length === "number") {
        for (var i = 0; i < value.length; i++) {
            if (value[i]) list.push(value[i]);
        }
    }
    return list;
}

function findPiece(pieces, number) {
    for (var i = 0; i < pieces.length; i++) {
        if (toNumber(pieces[i].bag_no, -1) === number) return pieces[i];
    }
    for (var j = 0; j < pieces.length; j++) {
        if (pieces[j].bag_no !== undefined && pieces[j].bag_no !== null && pieces[j].bag_no !== "") return null;
    }
    return number <= pieces.length ? pieces[number - 1] : null;
}

function findExcess(entries, bagType, weight) {
    var best = null;
    for (var i = 0; i < entries.length; i++) {
        var entry = entries[i];
        var kind = toNumber(entry.bag_type, 0);
        if (kind !== 0 && kind !== bagType) continue;
        var min = toNumber(entry.min_weight, 0);
        var max = toNumber(entry.max_weight, -1);
        if (weight > min && (max === -1 || weight <= max)) {
            var bestKind = best === null ? -1 : toNumber(best.bag_type, 0);
            if (best === null || (kind !== 0 && bestKind === 0)
                    || (kind !== 0) === (bestKind !== 0) && min > toNumber(best.min_weight, 0)) best = entry;
        }
    }
    return best;
}

function entryId(entry, defaultType) {
    return {id: toNumber(entry.id, 0), type: toNumber(entry.type, defaultType)};
}

function invoke(config, weight, count, bagType, unitType) {
    var data = (config && config.data) ? config.data : {};
    var weightType = toNumber(data.weight_type, 1);
    var kind = toNumber(bagType, 2);
    var bagWeight = toNumber(weight, 0);
    var pieces = toList(kind === 1 ? data.carryonallowance : data.allowance);
    var excess = toList(data.excess);
    var result = {
        save_enable: true,
        hint: "",
        weight_type: weightType,
        start: 0,
        end: 0,
        weight_ids: [],
        version: VERSION
    };

    if (!(bagWeight > 0)) {
        result.save_enable = false;
        return JSON.stringify(result);
    }
    if (pieces.length === 0 && excess.length === 0) {
        result.hint = "No baggage allowance is known for this trip";
        return JSON.stringify(result);
    }

    var piece = findPiece(pieces, toNumber(count, 0) + 1);
    var allowed = 0;
    if (piece !== null) {
        allowed = toNumber(piece.weight, 0);
        result.start = {
            price: toMoney(piece.price),
            weight: Math.floor(allowed),
            dimension: piece.dimension ? String(piece.dimension) : "",
            id: entryId(piece, 1).id,
            type: entryId(piece, 1).type
        };
        result.weight_ids.push(entryId(piece, 1));
        if (bagWeight <= allowed) {
            result.hint = toMoney(piece.price) > 0 ? "Prepaid bag, within its allowance" : "Within your free allowance";
            return JSON.stringify(result);
        }
    }

    var tier = findExcess(excess, kind, bagWeight);
    if (tier === null) {
        result.save_enable = false;
        result.start = 0;
        result.end = 0;
        result.weight_ids = [];
        result.hint = piece !== null ? "This bag is heavier than the airline accepts" : "No allowance is left for this bag";
        return JSON.stringify(result);
    }

    var rate = toMoney(tier.price);
    var over = bagWeight - allowed;
    var max = toNumber(tier.max_weight, -1);
    result.end = {
        price: toMoney(toNumber(tier.per_unit, 0) === 1 ? rate * over : rate),
        weight: max === -1 ? -1 : Math.floor(max),
        dimension: piece !== null && piece.dimension ? String(piece.dimension) : (tier.dimension ? String(tier.dimension) : ""),
        originalCost: rate,
        id: entryId(tier, 2).id,
        type: entryId(tier, 2).type
    };
    result.weight_ids.push(entryId(tier, 2));
    result.hint = piece !== null ? "Excess baggage charges apply" : "Extra bag charges apply";
    return JSON.stringify(result);
}
